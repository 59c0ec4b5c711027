/*
 * Tests ParticipateActivity, the signup form that the event list opens for event 101 through
 * DownloadAllDataActivity and EventContent. openForm builds that chain on its first call and keeps
 * the EventContent, so later calls only reopen the form. The list controller is kept so a test can
 * bring the list back and check that it reloads and marks the event. The tests cover a full signup
 * and its stored answers, the send prompts in their order, a server reply the app cannot parse,
 * and downloading and showing the privacy policy PDF.
 */
package tw.com.ralvavel.its.android.eventlite.view.participate;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.DownloadAllDataActivity;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.PDFViewActivity;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;
import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

public class ParticipateActivityTest extends AppTest {
	private ActivityController<EventListActivity> list;
	private EventContent content;

	/** First the event list, its first event (101) and the event's screen; then its signup form. */
	private ParticipateActivity openForm() {
		// The chain is built only when content is null, so within one test the list and
		// EventContent stay the same across calls.
		if (content == null) {
			list = Robolectric.buildActivity(EventListActivity.class).setup();
			RecyclerView events = list.get().findViewById(R.id.recyclerView);
			waitFor(() -> events.getChildCount() > 0);
			// Clicks the first card laid out, which is event 101, the first event.
			events.getChildAt(0).performClick();
			// Pauses and stops the list as leaving it would, so that a later restart and resume
			// mimic returning to it.
			list.pause().stop();
			DownloadAllDataActivity download = start(DownloadAllDataActivity.class, shadowOf(list.get()).getNextStartedActivity());
			// DownloadAllDataActivity starts EventContent only after its own work, so the test
			// waits until it has started something.
			waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
			content = start(EventContent.class, shadowOf(download).getNextStartedActivity());
		}
		content.findViewById(R.id.btn_signup).performClick();
		ParticipateActivity form = start(ParticipateActivity.class, shadowOf(content).getNextStartedActivity());
		// The question rows arrive asynchronously; the form is ready once lay_item has a row.
		waitFor(() -> ((ViewGroup) form.findViewById(R.id.lay_item)).getChildCount() > 0);
		return form;
	}

	private static View row(ParticipateActivity form, int i) {
		return ((ViewGroup) form.findViewById(R.id.lay_item)).getChildAt(i);
	}

	private static EditText field(ParticipateActivity form, int i) {
		return row(form, i).findViewById(R.id.editText);
	}

	private static String column(ParticipateActivity form, int id) {
		StringBuilder s = new StringBuilder();
		// Each row's text is followed by '|', so four rows give "a|b|c|d|" with a trailing bar.
		for (int i = 0; i < ((ViewGroup) form.findViewById(R.id.lay_item)).getChildCount(); i++)
			s.append(((TextView) row(form, i).findViewById(id)).getText()).append('|');
		return s.toString();
	}

	/** Taps a choice question's field and picks an answer in its dialog. */
	private static void choose(ParticipateActivity form, int i, int answer) {
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is dispatched, which is enough for a choice field to open its answer
		// dialog.
		field(form, i).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		ListView answers = dialog().findViewById(R.id.listView);
		// The dialog's title must equal the question of the row that was tapped.
		assertEquals(((TextView) row(form, i).findViewById(R.id.tv_question)).getText(), ((TextView) dialog().findViewById(R.id.tv_title)).getText());
		// A row view is built for the answer's position and clicked with the position as both
		// position and id.
		answers.performItemClick(answers.getAdapter().getView(answer, null, answers), answer, answer);
	}

	private int listLoads() {
		return Collections.frequency(server.getRequestLog(), "POST /event/phone2/event/list");
	}

	@Test
	public void signupIsPostedAndTheListMarksTheEvent() {
		ParticipateActivity form = openForm();
		String email = EventShareUtils.userEmail;
		// Row 0 is the email, 1 the name, 2 the meal choice and 3 the dinner choice.
		assertEquals("Email|Name|Meal|Join the dinner|", column(form, R.id.tv_question));
		field(form, 1).setText("Tom");
		// Answer 1 of the meal question is stored as "Vegetarian", and answer 0 of the dinner
		// question as "Yes".
		choose(form, 2, 1);
		choose(form, 3, 0);
		form.findViewById(R.id.checkBox).performClick();
		form.findViewById(R.id.btn_send).performClick();
		assertEquals("Thank you for signing up for Annual Technology Conference", dialogMessage());
		press(BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// The server keeps the answers by question number 1 to 4 for this device and event 101,
		// and the email is prefilled from EventShareUtils.userEmail.
		assertEquals("{1=" + email + ", 2=Tom, 3=Vegetarian, 4=Yes}", "" + server.getSignup(EventShareUtils.device.getUuid(), 101));

		RecyclerView events = list.get().findViewById(R.id.recyclerView);
		// The adapter is held so the test can see the restart build a new one.
		Object before = events.getAdapter();
		int loads = listLoads();
		list.restart().resume();
		waitFor(() -> events.getAdapter() != before && events.getChildCount() > 0);
		// A second pause and resume must not reload, so the list endpoint is called exactly once
		// more than before the restart.
		list.pause().resume();
		waitFor(() -> true);
		assertEquals(loads + 1, listLoads());
		// Event 101 is card 0, so only it shows the signup badge.
		assertEquals(View.VISIBLE, events.getChildAt(0).findViewById(R.id.img_default_report).getVisibility());
		assertEquals(View.GONE, events.getChildAt(1).findViewById(R.id.img_default_report).getVisibility());
		// Reopening the form shows the saved answers in every field.
		assertEquals(email + "|Tom|Vegetarian|Yes|", column(openForm(), R.id.editText));
	}

	@Test
	public void sendPromptsForConsentEmptyAnswersAndEmailFormatAndTellsOfAnUnreadableReply() throws Exception {
		ParticipateActivity form = openForm();
		// The checks run in order: consent first, then the first empty answer by question (Name,
		// then Meal), then the email format; each send stops at the first failure.
		form.findViewById(R.id.btn_send).performClick();
		assertEquals(form.getString(R.string.label_must_agree_personal), dialogMessage());
		press(BUTTON_POSITIVE);
		form.findViewById(R.id.checkBox).performClick();
		form.findViewById(R.id.btn_send).performClick();
		assertEquals("Name " + form.getString(R.string.label_not_completed), dialogMessage());
		press(BUTTON_POSITIVE);
		field(form, 1).setText("Tom");
		form.findViewById(R.id.btn_send).performClick();
		assertEquals("Meal " + form.getString(R.string.label_not_completed), dialogMessage());
		press(BUTTON_POSITIVE);
		field(form, 0).setText("tom@example");
		form.findViewById(R.id.btn_send).performClick();
		assertEquals(form.getString(R.string.label_email_error_format), dialogMessage());
		press(BUTTON_POSITIVE);
		assertFalse(form.isFinishing());
		// None of the rejected sends reached the server.
		assertEquals(0, server.getSignupCount());
		// A server that answers with an error page
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			byte[] html = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		// Pointing HttpClient.WEB at this server sends the next request there.
		HttpClient.WEB = "http://127.0.0.1:" + page.getAddress().getPort();
		field(form, 0).setText("tom@example.com");
		choose(form, 2, 0);
		choose(form, 3, 0);
		form.findViewById(R.id.btn_send).performClick();
		// An unreadable reply shows the send failure prompt.
		assertEquals(form.getString(R.string.label_send_fail), dialogMessage());
		page.stop(0);
	}

	@Test
	public void privacyPolicyIsDownloadedAndShown() throws Exception {
		ParticipateActivity form = openForm();
		form.findViewById(R.id.tv_policy).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		PDFViewActivity viewer = start(PDFViewActivity.class, shadowOf(form).getNextStartedActivity());
		File file = ((PDFView) viewer.findViewById(R.id.pdf_view)).getFile();
		// The PDF is saved under ALBUM_PATH with the label_consent text as its file name.
		assertEquals(new File(HttpDownloadSdCard.ALBUM_PATH, form.getString(R.string.label_consent)), file);
		// Decoding as ISO-8859-1 maps each byte to one char, so the PDF header can be found in
		// binary content.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("%PDF-1.4"));
	}
}
