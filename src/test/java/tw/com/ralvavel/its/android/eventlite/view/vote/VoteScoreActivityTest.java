package tw.com.ralvavel.its.android.eventlite.view.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Answer;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.http.request.ParticipateRequest;
import tw.com.ralvavel.its.android.eventlite.stubs.EventServerStub.Vote;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.EventContentTest;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;

public class VoteScoreActivityTest extends AppTest {

	/** device-alice signs up for event 101 with the request ParticipateActivity sends. */
	static void signUp() {
		Device device = new Device();
		device.setUuid("device-alice");
		device.setMember("alice@example.com");
		String[] given = {"alice@example.com", "Alice Lin", "Regular", "Yes"};
		Answer[] answers = new Answer[given.length];
		for (int i = 0; i < given.length; i++) {
			answers[i] = new Answer();
			answers[i].setQuestion(i + 1);
			answers[i].setAnswer(given[i]);
		}
		ParticipateRequest request = new ParticipateRequest();
		request.setDevice(device);
		request.setEvent(101);
		request.setAnswers(answers);
		HttpClient.doPost(HttpClient.getPATH_signup(), new Gson().toJson(request));
	}

	@Test
	public void aSignedUpUserScoresAnAgendaItem() throws Exception {
		signUp();
		EventContent content = EventContentTest.open(101);
		EventContentTest.item(content, R.id.platform_content, 0).performClick();
		content.findViewById(R.id.detail_agenda).findViewById(R.id.btn_vote).performClick();
		VoteScoreActivity screen = start(VoteScoreActivity.class, shadowOf(content).getNextStartedActivity());
		ViewGroup rows = screen.findViewById(R.id.lay_item);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Opening keynote", EventContentTest.text(screen.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("How was the speaker?", EventContentTest.text(rows.getChildAt(1), R.id.tv_question));
		((RatingBar) rows.getChildAt(0).findViewById(R.id.ratingBar)).setRating(4);
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals("How was the speaker? " + screen.getString(R.string.label_not_completed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		((RatingBar) rows.getChildAt(1).findViewById(R.id.ratingBar)).setRating(5);
		screen.findViewById(R.id.btn_send).performClick();
		waitFor(() -> dialogMessage().equals("Thank you for your vote"));
		List<Vote> votes = server.getVotes();
		assertEquals(2, votes.size());
		assertEquals("device-alice 301 401 4", votes.get(0).uuid + " " + votes.get(0).detail + " " + votes.get(0).question + " " + votes.get(0).answer);
		assertEquals(402 + " 5", votes.get(1).question + " " + votes.get(1).answer);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}
}
