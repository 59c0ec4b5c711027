/*
 * Shows a local PDF file with swipe paging. The file path arrives in the "filePath" intent extra.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;

public class PDFViewActivity extends BaseActivity {
    private PDFView pdfView;
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_pdfview);
        initToolbar(true);
        initView();
    }

    private void initView() {
        pdfView = findViewById(R.id.pdf_view);
        // The intent must carry extras. A missing "filePath" value leaves the viewer empty instead
        // of loading anything.
        filePath = getIntent().getExtras().getString("filePath");
        if (filePath != null) {
            pdfView.fromFile(new File(filePath))
                    .enableSwipe(true)
                    .load();
        }
    }
}
