/*
 * Opens PushDataContent for the member whose email is set in EventShareUtils.userEmail and reads
 * its ListView once the progress bar is hidden. One member has two messages, listed newest first,
 * and another has none, which shows the list's empty view with the no-data text.
 */
package tw.com.ralvavel.its.android.eventlite.view.pushdata;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class PushDataContentTest extends AppTest {

	private ListView open() {
		PushDataContent screen = start(PushDataContent.class, new Intent(RuntimeEnvironment.getApplication(), PushDataContent.class));
		ListView list = screen.findViewById(R.id.listView);
		waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return list;
	}

	private static String row(ListView list, int i, int id) {
		// Builds a new row view for the position from the adapter, without needing layout.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheMembersMessagesNewestFirst() {
		EventShareUtils.userEmail = "alice@example.com";
		ListView list = open();
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newer message, with its date shown as "yyyy/MM/dd HH:mm".
		assertEquals("2030/05/10 18:30", row(list, 0, R.id.tv_date));
		assertEquals("Your seat for the Annual Technology Conference is confirmed.", row(list, 0, R.id.tv_title));
		assertEquals("Welcome to the event app.", row(list, 1, R.id.tv_title));
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
	}

	@Test
	public void showsNoDataWhenTheMemberHasNone() {
		EventShareUtils.userEmail = "carol@example.com";
		ListView list = open();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_noData), ((TextView) list.getEmptyView()).getText().toString());
	}
}
