/*
 * event and type are boxed types, so an unset one stays null and Gson drops it. A primitive would
 * default to 0 and be sent.
 */
package tw.com.ralvavel.its.android.eventlite.http.request;

/**
 * The body of the list requests. Unset fields are left out of the JSON.
 */
public class InfoRequest {
    private Device device;
    private String locale;
    private Integer event;
    private Long type;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setEvent(Integer event) {
        this.event = event;
    }

    public void setType(Long type) {
        this.type = type;
    }
}
