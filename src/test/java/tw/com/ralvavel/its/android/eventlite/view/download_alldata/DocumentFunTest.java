/*
 * Drives the document list on event 101's content screen, where each test taps one entry of
 * document_content and checks what that kind of entry does. An image is saved into
 * HttpDownloadSdCard.ALBUM_PATH only when storage may be written, a PDF is downloaded and opened
 * in PDFViewActivity, a link opens its address, another file goes to a viewer picked by its MIME
 * type, and an unusable document address is refused. The screen is opened once per test and kept
 * in the screen field for later taps.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;

public class DocumentFunTest extends AppTest {
	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	EventContent screen;

	/**
	 * The storage permission is set before every tap, so one test can tap the same entry first
	 * denied and then granted; doc is the child index in document_content.
	 */
	void tap(int doc, boolean permitted) throws Exception {
		if (screen == null) screen = EventContentTest.open(101);
		if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
		EventContentTest.item(screen, R.id.document_content, doc).performClick();
	}

	Intent started() {
		// The start can come after a download, so the test waits until one is queued before taking
		// it off the shadow's list.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void anImageIsSavedOnlyWithTheStoragePermission() throws Exception {
		// As on a device, an activity the manifest doesn't declare can't be started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Entry 0 is the image; with the permission denied, the tap must open the permission
		// library's request activity and make no download request.
		tap(0, false);
		File file = new File(HttpDownloadSdCard.ALBUM_PATH, "Venue map.jpg");
		// A one-byte stale file is put in place first, so the later check for more than 100 bytes
		// starting with the JPEG start marker proves the granted download overwrote it.
		Files.write(file.toPath(), new byte[]{1});
		assertEquals("com.yanzhenjie.permission.PermissionActivity", started().getComponent().getClassName());
		assertFalse(server.getRequestLog().contains("GET /event/download/doc/doc/501/jpg"));
		tap(0, true);
		waitFor(() -> screen.getString(R.string.label_image_saved, "Venue map.jpg").equals(ShadowToast.getTextOfLatestToast()));
		byte[] saved = Files.readAllBytes(file.toPath());
		assertTrue(saved.length > 100 && saved[0] == (byte) 0xFF && saved[1] == (byte) 0xD8);
	}

	@Test
	public void aPdfIsDownloadedAndShown() throws Exception {
		tap(1, true);
		Intent intent = started();
		PDFViewActivity viewer = start(PDFViewActivity.class, intent);
		File file = ((com.github.barteksc.pdfviewer.PDFView) viewer.findViewById(R.id.pdf_view)).getFile();
		assertEquals(new File(HttpDownloadSdCard.ALBUM_PATH, "Programme.pdf"), file);
		assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
	}

	@Test
	public void aLinkOpensItsAddress() throws Exception {
		tap(2, false);
		Intent web = started();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.com/conference", web.getDataString());
	}

	@Test
	public void anotherFileIsOfferedToAViewerOfItsType() throws Exception {
		String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		// The extension is registered so the downloaded file resolves to the expected type in the
		// viewer intent.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("docx", docx);
		tap(3, true);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(docx, view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 100);
	}

	@Test
	public void aDocumentWithoutAUrlIsRefused() throws Exception {
		screen = EventContentTest.open(101);
		// The screen is opened before this change, so its list loads normally; appending a segment
		// to HttpClient.WEB then makes the PDF entry at index 1 be refused with the
		// label_error_docUrl toast.
		HttpClient.WEB = HttpClient.WEB + "/%E6%B4%BB";
		tap(1, true);
		assertEquals(screen.getString(R.string.label_error_docUrl), ShadowToast.getTextOfLatestToast());
	}
}
