/*
 * Gson fills these read-only fields from the attendee array. member is kept as text even though it
 * holds digits, so it serves as a key without conversion.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * An attendee; member is a numeric id, the key of its photo.
 */
public class Attendee {
    private String member;
    private String name;
    private String title;
    private String bio;
    private String email;

    public String getMember() {
        return member;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getBio() {
        return bio;
    }

    public String getEmail() {
        return email;
    }
}
