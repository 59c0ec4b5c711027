/*
 * Write-only: Gson reads the two fields by name when the object is turned into the request body.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * The body of the member search: device uuid and member email.
 */
public class UserMember {
    private String uuid;
    private String member;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
