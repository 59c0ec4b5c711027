/*
 * A plain holder filled by DatabaseHelper.getImage, which sets the bytes only when a row exists
 * for the name.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * A picture stored in DatabaseHelper; imageByteArray is null when nothing is stored.
 */
public class ImageHelper {
    private byte[] imageByteArray;

    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    public void setImageByteArray(byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }
}
