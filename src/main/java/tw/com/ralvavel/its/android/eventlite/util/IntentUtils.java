/*
 * Builds intents that hand work to other apps: an email draft, a web page and a new calendar
 * entry. The first two only return the Intent for the caller to start, while setIntentCalendar
 * parses the times, builds the insert intent and starts it itself, only logging a parse error or a
 * missing calendar app.
 */
package tw.com.ralvavel.its.android.eventlite.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IntentUtils {

    public static Intent getIntentEmail(String to, String subject, String text) {
        // ACTION_SENDTO with a mailto: URI narrows the choice to email apps; the recipient is
        // appended as given, without encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static Intent getIntentWeb(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Opens the calendar's insert screen. Dates are "yyyy/MM/dd" and times "HH:mm"; nothing
     * happens when they can't be parsed.
     */
    public static void setIntentCalendar(Context context, String sDate, String eDate, String sTime, String eTime,
                                         String title, String location, String address) {
        // Date and time are joined with no separator, so this pattern reads the fields in fixed
        // order, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/ddHH:mm");
        Date begin;
        Date end;
        try {
            // If either parse fails nothing is started; parse also accepts extra text after the
            // time and ignores it.
            begin = sdf.parse(sDate + sTime);
            end = sdf.parse(eDate + eTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Begin and end go in as epoch milliseconds; address is put in the description, not the
        // location.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime())
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, address);
        try {
            // With no calendar app installed this throws ActivityNotFoundException, which is only
            // logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
