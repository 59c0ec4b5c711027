/*
 * Gson fills code and message from a reply's header; code stays 0 when the reply omits it.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * The header of every server reply: code and message.
 */
public class Header {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
