/*
 * Fetches a picture over the network and decodes it into a Drawable, blocking the calling thread
 * while it reads; any failure, from a malformed URL to a read or decode error, gives null.
 */
package tw.com.ralvavel.its.android.eventlite.myself;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    /** The picture at url, or null when it can't be had. Runs on the caller's thread. */
    public static Drawable loadImageFromUrl(String url) {
        try {
            InputStream is = new URL(url).openStream();
            // Closing in finally releases the stream even when decoding throws; a failure in close
            // falls to the catch below and also gives null.
            try {
                return Drawable.createFromStream(is, "src");
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
