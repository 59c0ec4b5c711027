/*
 * Write-only body: the caller fills device and newEmail, and Gson serialises both under these
 * field names.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The body of member/change; device.member holds the current email.
 */
public class ChangeEmailRequest {
    private Device device;
    private String newEmail;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setNewEmail(String newEmail) {
        this.newEmail = newEmail;
    }
}
