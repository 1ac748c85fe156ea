package com.yanzhenjie.nohttp.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for NoHttp's ImageRequest (no registry serves NoHttp): the body decoded with
 * BitmapFactory, null when it is not an image.
 */
public class ImageRequest extends Request<Bitmap> {

    public ImageRequest(String url) {
        super(url);
    }

    @Override
    protected Bitmap parse(byte[] body) {
        // Full size always; NoHttp can cap width and height.
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }
}
