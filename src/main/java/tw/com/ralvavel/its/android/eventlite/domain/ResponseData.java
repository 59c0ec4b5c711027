/*
 * Gson fills this key and value pair from the parameter list; both stay as the server's strings.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * One system parameter of search/parm.
 */
public class ResponseData {
    private String sys_key;
    private String sys_value;

    public String getSys_key() {
        return sys_key;
    }

    public String getSys_value() {
        return sys_value;
    }
}
