package com.yanzhenjie.nohttp;

import android.graphics.Bitmap;

import com.yanzhenjie.nohttp.rest.ImageRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the NoHttp library (no registry serves it): its entry point. initialize keeps the
 * config; newRequestQueue makes a queue whose OkHttp client uses the config's timeouts (OkHttp's
 * own defaults when initialize was not called); the create methods make GET requests.
 */
public class NoHttp {

    private static InitializationConfig config;

    public static void initialize(InitializationConfig initializationConfig) {
        config = initializationConfig;
    }

    public static RequestQueue newRequestQueue() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        InitializationConfig c = config;
        // Without initialize, this stub falls back to OkHttp's defaults, whereas NoHttp throws
        // when it is used before initialize has been called.
        if (c != null) {
            builder.connectTimeout(c.connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(c.readTimeout, TimeUnit.MILLISECONDS);
        }
        return new RequestQueue(builder.build());
    }

    /** A GET whose reply body is read as text. */
    public static Request<String> createStringRequest(String url) {
        return new StringRequest(url);
    }

    /** A GET whose reply body is decoded with BitmapFactory (null when it is not an image). */
    public static Request<Bitmap> createImageRequest(String url) {
        return new ImageRequest(url);
    }
}
