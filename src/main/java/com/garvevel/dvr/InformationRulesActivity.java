/*
 * Shows a PDF from the app's assets under a title taken from the intent extras, with a back button
 * that closes the screen.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.inseal.CarDVR.R;

public class InformationRulesActivity extends BaseActivity {
    public ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_rules);

        // The intent must carry extras. "title" defaults to empty, and "url" names an asset path,
        // defaulting to information.pdf, not a web address.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title", "");
        String url = extras.getString("url", "information.pdf");
        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
        tvTitle.setText(title);

        backButton = (ImageButton) findViewById(R.id.left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PDFView pdfView = (PDFView) findViewById(R.id.pdf_help);
        // Opens at the first page, scrolls vertically and fits pages to the view's width.
        pdfView.fromAsset(url)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .pageFitPolicy(FitPolicy.WIDTH)
                .fitEachPage(false)
                .load();
    }
}
