/*
 * Gson fills date and content, both read-only, from one entry of the push list.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * A push message of the member.
 */
public class PushData {
    private String date;
    private String content;

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}
