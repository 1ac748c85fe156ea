package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import w3.c_2;

/**
 * Stand-in for AndroidPdfViewer's PDFView (no registry serves it). A renderer: it draws nothing;
 * the builder keeps the options its caller sets and the view keeps the document. The builder chain has the short names
 * its caller uses: q(assetName) from an asset, then a(defaultPage), b(enableSwipe),
 * f(swipeHorizontal), e(pageFitPolicy), c(fitEachPage), and d() loads: it reads the asset's bytes
 * and keeps them (a missing asset is logged and leaves nothing loaded).
 */
public class PDFView extends View {

    /** The loaded document's bytes; null until d() has read it. */
    private byte[] document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator q(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private int page;
        private boolean swipe;
        private boolean horizontal;
        private c_2 fitPolicy;
        private boolean fitEach;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator a(int defaultPage) {
            page = defaultPage;
            return this;
        }

        public Configurator b(boolean enableSwipe) {
            swipe = enableSwipe;
            return this;
        }

        public Configurator f(boolean swipeHorizontal) {
            horizontal = swipeHorizontal;
            return this;
        }

        public Configurator e(c_2 pageFitPolicy) {
            fitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator c(boolean fitEachPage) {
            fitEach = fitEachPage;
            return this;
        }

        public void d() {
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
