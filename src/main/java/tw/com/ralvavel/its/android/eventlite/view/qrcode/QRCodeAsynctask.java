/*
 * Fetches a QR-code image for a given text from a remote image service, shows it in an optional
 * image view and stores it in the database under the key QRCode. A wait dialog appears as soon as
 * the task is constructed, so it has to be created on the UI thread. The download runs in the
 * background, and onPostExecute applies the result through the shared pic field.
 */
package tw.com.ralvavel.its.android.eventlite.view.qrcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.db.DatabaseHelper;
import tw.com.ralvavel.its.android.eventlite.myself.ImageUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class QRCodeAsynctask extends AsyncTask<Void, Void, String> {

    ProgressDialog progressDialog;
    Drawable pic = null;

    DatabaseHelper databaseHelper;

    String target = "";
    Context context;
    ImageView img_qrcode;

    public QRCodeAsynctask(Context context, String target, ImageView img_qrcode, DatabaseHelper databaseHelper) {
        this.context = context;
        this.target = target;
        this.img_qrcode = img_qrcode;
        this.databaseHelper = databaseHelper;
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.label_wait), false, true);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The text is URL-encoded as UTF-8 and sent as the data parameter for a 400 by 400
            // image; if encoding fails, pic stays null.
            pic = ImageUtils.loadImageFromUrl("https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=" + URLEncoder.encode(target, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String json) {
        try {
            if (pic != null) {
                // The image is saved even when no view was supplied, so a caller can generate and
                // cache it without displaying it.
                if (img_qrcode != null) {
                    Bitmap bitmap = ShareUtils.drawableToBitmap(pic);
                    img_qrcode.setImageBitmap(bitmap);
                }
                databaseHelper.insertImage(pic, "QRCode");
            } else {
                ShareUtils.showMessage(context, context.getString(R.string.label_qrcode_fail));
            }
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }
}
