/*
 * Serialised into several request bodies. Only uuid can be read back through a getter; member has
 * none.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The device: its uuid and the member email.
 */
public class Device {
    private String uuid;
    private String member;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
