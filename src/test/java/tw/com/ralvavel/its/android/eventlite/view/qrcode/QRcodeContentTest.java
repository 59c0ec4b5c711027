/*
 * Checks that QRcodeContent fetches the device's QR image from the server once, stores it in
 * DatabaseHelper under "QRCode", and shows the stored copy later without asking the server. open
 * sets the device uuid, starts the screen, and waits until no dialog is showing. It returns the
 * shown bitmap, or null when the image view has no drawable.
 */
package tw.com.ralvavel.its.android.eventlite.view.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.db.DatabaseHelper;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class QRcodeContentTest extends AppTest {

	private Bitmap open() {
		EventShareUtils.device.setUuid("device-alice");
		QRcodeContent screen = start(QRcodeContent.class, new Intent(RuntimeEnvironment.getApplication(), QRcodeContent.class));
		// A latest dialog that is null or no longer showing marks the end of loading.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcodeImg)).getDrawable();
		return shown == null ? null : shown.getBitmap();
	}

	private static byte[] stored() {
		// Reads the stored image's bytes; the failure test expects them to be null when nothing
		// was saved.
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getImage("QRCode").getImageByteArray();
	}

	@Test
	public void fetchesTheDevicesQrOnceThenShowsTheStoredCopy() throws Exception {
		// Only this test starts the QR service, so in the other test the fetch fails.
		server.startQrService();
		Bitmap first = open();
		assertEquals(Collections.singletonList("device-alice"), server.getQrRequests());
		// The image from the server and the stored copy are both 400 pixels wide.
		assertEquals(400, first.getWidth());
		Bitmap copy = BitmapFactory.decodeByteArray(stored(), 0, stored().length);
		assertEquals(400, copy.getWidth());
		// With the server stopped, the second open must still show a 400-wide image, and the
		// request count staying at 1 shows it came from storage.
		server.stop();
		Bitmap second = open();
		assertNotNull(second);
		assertEquals(400, second.getWidth());
		assertEquals(1, server.getQrRequests().size());
	}

	@Test
	public void aFailedFetchSaysSoAndStoresNothing() {
		// Without the QR service, no image is shown, a failure toast appears, and nothing is
		// stored.
		assertNull(open());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_qrcode_fail), ShadowToast.getTextOfLatestToast());
		assertNull(stored());
	}
}
