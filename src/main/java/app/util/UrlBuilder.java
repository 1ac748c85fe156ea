/*
 * build sends a GET and reads the whole body as text, and try-with-resources closes the response
 * on every path. An HTTP error status still returns its body; null means no body, or an
 * IOException that was logged with the URL.
 */
package app.util;

import com.garvevel.cckit.CCKit;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking GET through CCKit's OkHttp client; call it off the main thread.
 */
public class UrlBuilder {

    /** The body of the reply to url, or null when the request fails. */
    public static String build(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = CCKit.getInstance().getOkHttpClient().newCall(request).execute()) {
            return response.body() != null ? response.body().string() : null;
        } catch (IOException e) {
            AppLog.e("UrlBuilder", "GET " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
