/*
 * Gson fills these fields from an info array. setType is used by InfoData to copy the array's key
 * into entries sent without a type; entries that carry their own type keep it.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * An info card; type is one of R.array.document_title_list.
 */
public class InfoDetail {
    private int iid;
    private String name;
    private String address;
    private String type;
    private String content;

    public int getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }
}
