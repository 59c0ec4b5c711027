/*
 * Displays the device's QR code, preferring a copy cached in the database under the key QRCode.
 * When none is cached, it starts QRCodeAsynctask with the device UUID. That task shows the
 * downloaded image and saves it, so later visits load it from the database without a network call.
 */
package tw.com.ralvavel.its.android.eventlite.view.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.db.DatabaseHelper;
import tw.com.ralvavel.its.android.eventlite.domain.ImageHelper;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class QRcodeContent extends BaseActivity {

    ImageView qrcodeImg;
    DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        // Runs before the task is created, since the task receives qrcodeImg and would otherwise
        // get null.
        initView();

        databaseHelper = new DatabaseHelper(this);
        ImageHelper imageHelper = databaseHelper.getImage("QRCode");
        if (imageHelper.getImageByteArray() == null) {
            new QRCodeAsynctask(this, EventShareUtils.device.getUuid(), qrcodeImg, databaseHelper).execute();
        } else {
            setUpImage(imageHelper.getImageByteArray());
        }
    }

    private void initView() {
        LinearLayout linearLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.v2_lay_qrcode, null);
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        lay_content.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        qrcodeImg = findViewById(R.id.qrcodeImg);
    }

    private void setUpImage(byte[] image) {
        // The stored bytes are decoded as a whole; if they cannot be decoded, the view is given a
        // null bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        qrcodeImg.setImageBitmap(bitmap);
    }
}
