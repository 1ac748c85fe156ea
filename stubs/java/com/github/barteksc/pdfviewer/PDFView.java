package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.github.barteksc.pdfviewer.util.FitPolicy;

/**
 * Stand-in for AndroidPdfViewer's PDFView (no registry serves it). A renderer: it draws nothing;
 * the builder keeps the options its caller sets and the view keeps the document. load() reads the
 * asset's bytes and keeps them (a missing asset is logged and leaves nothing loaded).
 */
public class PDFView extends View {

    /** The loaded document's bytes; null until load() has read it. */
    private byte[] document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private int page;
        private boolean swipe;
        private boolean horizontal;
        private FitPolicy fitPolicy;
        private boolean fitEach;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            page = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            swipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            horizontal = swipeHorizontal;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            fitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            fitEach = fitEachPage;
            return this;
        }

        /**
         * In this stub, load only keeps the asset's bytes, and the builder's options are stored
         * but never applied. In AndroidPdfViewer, load decodes the document with Pdfium and
         * renders its pages using the default page, swipe and fit settings.
         */
        public void load() {
            document = null;
            try {
                document = readAsset(assetName);
            } catch (IOException e) {
                Log.e("PDFView", "cannot open asset " + assetName, e);
                return;
            }
            invalidate();
        }
    }

    private byte[] readAsset(String assetName) throws IOException {
        InputStream in = getContext().getAssets().open(assetName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
