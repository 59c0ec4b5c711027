/*
 * Write-only body: member names the member, and infomation carries one MemberRequest per changed
 * field. Gson uses the field names as the JSON keys.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The body of member/update (the field name is spelled as the server reads it).
 */
public class MemberUpdateRequest {
    private String member;
    private MemberRequest[] infomation;

    public void setMember(String member) {
        this.member = member;
    }

    public void setInfomation(MemberRequest[] infomation) {
        this.infomation = infomation;
    }
}
