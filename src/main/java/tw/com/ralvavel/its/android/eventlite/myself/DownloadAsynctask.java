/*
 * Fetches files over plain URL streams on AsyncTask threads. download copies one address into one
 * local file. Two tasks wrap it: one for documents, which opens the result, and one for images,
 * which only reports. HttpDownloadSdCard works out the folder; its constructor must run before
 * checkSDPath, since both use the static ALBUM_PATH. Results reach the user through
 * ShareUtils.showMessage, called from onPostExecute on the main thread.
 */
package tw.com.ralvavel.its.android.eventlite.myself;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.PDFViewActivity;

/**
 * Downloads of documents and images into the app's download folder.
 */
public class DownloadAsynctask {

    /** Copies url into filePath; returns false (and leaves no file) when the download fails. */
    private static boolean download(String url, String filePath) {
        // Made before the try so the catch can delete a partly written file.
        File file = new File(filePath);
        try {
            InputStream in = new URL(url).openStream();
            try {
                // Opened only after the connection succeeds, so a bad address creates no file. The
                // nested finally blocks close both streams whatever fails.
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 8 KB chunks. read returns -1 at the end of the stream and may fill
                    // less than the buffer, so only n bytes are written each time.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a close that throws, removes the file, so the tasks only go
            // on to use a complete download.
            file.delete();
            return false;
        }
    }

    /**
     * The app's download folder on external storage. The constructor sets ALBUM_PATH;
     * checkSDPath() creates the folder when it is missing.
     */
    public static class HttpDownloadSdCard {
        public static String ALBUM_PATH = "";

        public HttpDownloadSdCard(Context context) {
            // Prefers the app's own downloads folder on external storage. getExternalFilesDir
            // returns null when that storage is unavailable, and internal storage is used instead.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
            }
            // Static, so the path set by the latest constructor call is the one every later
            // checkSDPath and caller sees.
            ALBUM_PATH = dir.getPath();
        }

        public static void checkSDPath() {
            File dir = new File(ALBUM_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Downloads a document behind a wait dialog, then opens it: "pdf" in PDFViewActivity, any
     * other extension with a view intent of its MIME type.
     */
    public static class DownloadAsynctask_File extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String url;
        private String filePath;
        private String extension;
        private ProgressDialog progressDialog;

        public DownloadAsynctask_File(Context context, String url, String filePath, String fileName, String extension) {
            this.context = context;
            this.url = url;
            this.filePath = filePath;
            this.extension = extension;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.label_wait), false, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, where network access is allowed.
            return download(url, filePath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before either outcome is handled, so the dialog never outlives the task.
            progressDialog.dismiss();
            if (!success) {
                ShareUtils.showMessage(context, context.getString(R.string.label_error));
                return;
            }
            Intent intent;
            // extension must not be null, and only the exact lower-case "pdf" reaches the built-in
            // viewer.
            if (extension.equals("pdf")) {
                intent = new Intent(context, PDFViewActivity.class);
                intent.putExtra("filePath", filePath);
            } else {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType != null ? mimeType : "*/*");
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ShareUtils.showMessage(context, context.getString(R.string.label_error));
            }
        }
    }

    /**
     * Downloads an image to filePath and tells the user whether it was saved.
     */
    public static class DownloadAsynctask_Img extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String url;
        private String filePath;
        private String fileName;

        public DownloadAsynctask_Img(Context context, String url, String filePath, String fileName) {
            this.context = context;
            this.url = url;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The same copy as the document task, but without a wait dialog, so the user can keep
            // going while it runs.
            return download(url, filePath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // fileName fills the format argument of label_image_saved, so the message names
                // the saved file.
                ShareUtils.showMessage(context, context.getString(R.string.label_image_saved, fileName));
            } else {
                ShareUtils.showMessage(context, context.getString(R.string.label_error));
            }
        }
    }
}
