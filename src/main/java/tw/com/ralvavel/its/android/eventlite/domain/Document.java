/*
 * Gson fills these read-only fields from the document array. An extension of exactly "pdf" is what
 * DownloadAsynctask_File opens in its own viewer.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * A document of an event; content is the address of a "link" document.
 */
public class Document {
    private int iid;
    private String name;
    private String extension;
    private String content;

    public int getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getContent() {
        return content;
    }
}
