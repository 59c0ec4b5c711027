/*
 * Lists the event's documents from EventShareUtils.documents and, on a tap, fetches or opens the
 * chosen one. Each card gets a rounded coloured badge, and a click builds a download URL from
 * HttpClient.getEventDocUrl. "link" documents then open in a browser; jpg and png files download
 * with DownloadAsynctask_Img and anything else with DownloadAsynctask_File, into
 * HttpDownloadSdCard.ALBUM_PATH. Downloads need write-storage permission: without it,
 * requestPermission asks through AndPermission, and a permanently denied answer leads to the
 * settings dialog through permissionListener.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Document;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.DownloadAsynctask_File;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.DownloadAsynctask_Img;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.util.DrawableUtils;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.IntentUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class DocumentFun {

    Context context;

    LinearLayout layout_document;
    LinearLayout document_content;

    private ArrayList<Document> documents = new ArrayList<>();

    /**
     * Used only to open the settings dialog, which is started with REQUEST_CODE_SETTING.
     */
    private Activity mActivity;


    //图片另存为部分
    public final int REQUEST_CODE_SETTING = 400;
    /**
     * The only request code this class sends with a permission request, and the only one
     * permissionListener acts on.
     */
    public final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 403;
    public final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 404;

    public String permission_writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public String permission_readExternalStorage = Manifest.permission.READ_EXTERNAL_STORAGE;

    HttpDownloadSdCard httpDownloadSdCard;

    public DocumentFun(Context c, LinearLayout layout_document,Activity activity)
    {
        documents = EventShareUtils.documents;

        context = c;
        this.layout_document = layout_document;
        this.mActivity = activity;
        document_content = layout_document.findViewById(R.id.document_content);

        // checkSDPath runs before initView, so the storage path is checked before any download can
        // start.
        httpDownloadSdCard = new HttpDownloadSdCard(c);     //初始化httpDownloadSdCard组件，并且利用checkSDPath()进行检测

        httpDownloadSdCard.checkSDPath();

        initView();

    }
    private void initView(){
        if(documents.size() == 0){
            layout_document.setVisibility(View.GONE);
            return;
        }

        for(int i=0; i<documents.size(); i++){
            //初始化数据

            LinearLayout item  = (LinearLayout)View.inflate(context, R.layout.item_document, null);
            // Badge colours cycle through DrawableUtils.color_kpmg by position, and the 100-pixel
            // corner radius rounds the badge.
            PaintDrawable p = new PaintDrawable(context.getResources().getColor(DrawableUtils.color_kpmg[i % DrawableUtils.color_kpmg.length]));
            p.setCornerRadius(100);

            RelativeLayout rl = item.findViewById(R.id.img_content);
            rl.setBackground(p);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(16,16,16,16);

            document_content.addView(item,lp);

            TextView tv_name = item.findViewById(R.id.tv_name);
            final Document document = documents.get(i);

            tv_name.setText(document.getName());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // docUrl stays empty if getEventDocUrl or the formatting throws, and the check
                    // below turns that into an error message.
                    String docUrl = "";
                    try {
                        // The URL template is filled with the document iid and its lowercased
                        // extension.
                        docUrl = String.format(HttpClient.getEventDocUrl(), document.getIid(), document.getExtension().toLowerCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (docUrl.equals("")) {

                        ShareUtils.showMessage(context, context.getString(R.string.label_error_docUrl));

                        return;
                    }

                    // Slashes and backslashes become underscores, so the name cannot add directory
                    // levels to the path. For example, name "a/b" with extension "PDF" gives
                    // "a_b.pdf".
                    String fileName = (document.getName()+"." + document.getExtension().toLowerCase())
                            .replace('/', '_').replace('\\', '_');
                    String filePath = HttpDownloadSdCard.ALBUM_PATH + "/" + fileName;
                    File file = new File(filePath);

                    // The extension is lowercased before matching, so "JPG" and "jpg" both take
                    // the image branch.
                    if (document.getExtension().toLowerCase().equals("jpg") || document.getExtension().toLowerCase().equals("png")) {        //图片处理部分

                        if (AndPermission.hasPermission(context, permission_writeExternalStorage)) {         //此处判断是否有存储卡的读写权限
                            DownloadAsynctask_Img asyncTask = new DownloadAsynctask_Img(context, docUrl, filePath, fileName);
                            // Any existing file at the path is deleted before the task starts, so
                            // the download writes a fresh copy.
                            if (file.exists())
                                file.delete();
                            asyncTask.execute();
                        } else {
                            // When permission is missing, nothing is downloaded now. onSucceed in
                            // permissionListener is empty, so the user has to tap the document
                            // again after granting.
                            requestPermission(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, permission_writeExternalStorage, R.string.permission_write_request);
                        }
                    } else if (document.getExtension().toLowerCase().equals("link")) {
                        // Link documents carry their address in the content field and need no
                        // storage permission.
                        Intent intentWeb = IntentUtils.getIntentWeb(document.getContent());
                        context.startActivity(intentWeb);
                    } else {        //其它文件处理部分

                        if (AndPermission.hasPermission(context, permission_writeExternalStorage)) {         //此处判断是否有存储卡的读写权限

                            DownloadAsynctask_File asyncTask = new DownloadAsynctask_File(context,docUrl,filePath,fileName,document.getExtension().toLowerCase());
                            if (file.exists())
                                file.delete();

                            asyncTask.execute();
                        } else {
                            requestPermission(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, permission_writeExternalStorage, R.string.permission_write_request);
                        }
                    }
                }
            });
        }
    }

    //图片另存为时需要的辅助文件
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {

        }

        // Acts only when AndPermission reports a permission as always denied and the request was
        // the write-storage one. A plain denial does nothing, and the next tap asks again.
        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (AndPermission.hasAlwaysDeniedPermission(context, deniedPermissions)) {
                switch (requestCode) {
                    case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                        requestPermissionWithAlwaysDenied(R.string.permission_write_request);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Starts an AndPermission request with permissionListener as its callback. If a rationale is
     * wanted, a dialog with the given message is shown first, and its buttons continue or cancel
     * the request.
     */
    private void requestPermission(int permissionCode, final String permission, final int rString) {
        AndPermission.with(context)
                .requestCode(permissionCode)
                .permission(permission)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(context, rationale)
                                .setTitle(R.string.label_prompt)
                                .setMessage(rString)
                                .setPositiveButton(R.string.permission_ok)
                                .setNegativeButton(R.string.permission_cancel, null)
                                .show();
                    }
                })
                .start();
    }

    /**
     * Opens AndPermission's dialog that leads to the app's system settings, because an
     * always-denied permission can no longer be granted through an in-app request. The dialog is
     * opened from mActivity with REQUEST_CODE_SETTING.
     */
    private void requestPermissionWithAlwaysDenied(int rString) {
        AndPermission.defaultSettingDialog(mActivity, REQUEST_CODE_SETTING)
                .setTitle(R.string.label_prompt)
                .setMessage(rString)
                .setPositiveButton(R.string.permission_ok)
                .setNegativeButton(R.string.permission_cancel, null)
                .show();
    }


}
