/*
 * Holds the user's identity, the Device record sent with requests and the downloaded event lists
 * as mutable statics that every screen reads and writes. updateEmail and updateName keep the
 * in-memory value and the saved preference in step, and updateEmail also keeps the Device's member
 * in step. check_Participate shows the prompt for a vote from a user who has not signed up.
 * Because everything is static it lasts as long as the process, and nothing here resets it.
 */
package tw.com.ralvavel.its.android.eventlite.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaInfo;
import tw.com.ralvavel.its.android.eventlite.domain.Attendee;
import tw.com.ralvavel.its.android.eventlite.domain.Document;
import tw.com.ralvavel.its.android.eventlite.domain.InfoDetail;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.view.participate.ParticipateActivity;

/**
 * The app's shared state.
 */
public class EventShareUtils {

    /** dateType of an event that has ended (EventContent: 1 once its end day is over, else 0). */
    public static final int DATE_TYPE_ENDED = 1;

    /**
     * These strings start empty rather than null, so callers can compare or concatenate them
     * without a null check.
     */
    public static String userEmail = "";
    public static String userName = "";
    public static String locale = "";
    public static String eventImgUrl = "";
    /**
     * One Device instance is shared: updateEmail writes the member into it, and VoteScoreActivity
     * sends it as is with each answer.
     */
    public static Device device = new Device();

    public static boolean isQuickVerification = false;
    public static boolean isVerificationEmail = false;
    public static boolean isParticipate = false;
    public static boolean getUserEmail = false;

    public static ArrayList<AgendaInfo> agendaInfos = new ArrayList<>();
    public static ArrayList<Attendee> attendees = new ArrayList<>();
    public static ArrayList<Document> documents = new ArrayList<>();
    public static ArrayList<InfoDetail> infoDetails = new ArrayList<>();

    /**
     * Sets the email in three places in this order: the static, the Device's member and the
     * preference under USER_EMAIL; SharedPreferencesUtils.init must have run first, or put meets a
     * null context.
     */
    public static void updateEmail(String email) {
        userEmail = email;
        device.setMember(email);
        SharedPreferencesUtils.put(SharedPreferencesUtils.USER_EMAIL, email);
    }

    /**
     * Unlike updateEmail, this leaves device untouched.
     */
    public static void updateName(String name) {
        userName = name;
        SharedPreferencesUtils.put(SharedPreferencesUtils.USER_NAME, name);
    }

    /**
     * Tells a user who has not signed up that voting needs the signup; while the event has not
     * ended, offers to open ParticipateActivity.
     */
    public static void check_Participate(final Context context, int dateType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.label_prompt))
                .setMessage(context.getString(R.string.label_vote_need_signup));
        // Only an event that has not ended gets Cancel and a signup button; an ended one gets a
        // lone OK that just dismisses the dialog.
        if (dateType != DATE_TYPE_ENDED) {
            builder.setNeutralButton(android.R.string.cancel, null)
                    .setPositiveButton(context.getString(R.string.label_signup), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The signup screen is started from the same context that shows the
                            // dialog.
                            context.startActivity(new Intent(context, ParticipateActivity.class));
                        }
                    });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
