/*
 * Write-only body that pairs the device with the password typed to unlock hidden events.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The body of event/unlock.
 */
public class UnlockRequest {
    private Device device;
    private String password;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
