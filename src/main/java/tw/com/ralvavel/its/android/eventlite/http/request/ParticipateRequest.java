/*
 * Write-only signup body. event is a primitive int, so an event that was never set is still sent,
 * as 0, rather than left out.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The body of signup.
 */
public class ParticipateRequest {
    private Device device;
    private int event;
    private Answer[] answers;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setAnswers(Answer[] answers) {
        this.answers = answers;
    }
}
