/*
 * One profile field and its new value; MemberUpdateRequest sends an array of these under
 * infomation.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * One profile field to update.
 */
public class MemberRequest {
    private String field;
    private String newValue;

    public void setField(String field) {
        this.field = field;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
