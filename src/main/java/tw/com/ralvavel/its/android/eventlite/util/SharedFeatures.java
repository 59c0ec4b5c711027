/*
 * Formats the date line of an event card by cutting both dates to their day part and collapsing
 * them to one when they match.
 */
package tw.com.ralvavel.its.android.eventlite.util;

public class SharedFeatures {

    /**
     * The date line of an event card: the day alone when the event starts and ends on the same
     * day, else "start ~ end". Only the day part ("yyyy/MM/dd", the first 10 characters) is shown.
     */
    public static String check_Date(String sdate, String edate) {
        String sday = day(sdate);
        String eday = day(edate);
        // Two null dates give an empty line; a single null leaves that side of " ~ " blank.
        if (sday.equals(eday)) {
            return sday;
        }
        return sday + " ~ " + eday;
    }

    private static String day(String date) {
        if (date == null) return "";
        // Text of 10 characters or fewer is kept whole; longer text loses everything after the
        // day.
        return date.length() > 10 ? date.substring(0, 10) : date;
    }
}
