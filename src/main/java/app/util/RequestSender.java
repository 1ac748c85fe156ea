/*
 * Every helper builds a query URL on baseUrl() and ends in send. send logs the URL, wraps it in a
 * NoHttp string request and queues it on CCKit with the caller's what, so replies are matched by
 * that number. The date, time and paged-query helpers are sendCommandWithString with a formatted
 * str.
 */
package app.util;

import com.garvevel.cckit.CCKit;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends the camera's HTTP commands, "http://<camera>/?custom=1&cmd=N[&par=int|&str=text]",
 * through CCKit's queue; each reply reaches the listener on the main thread with its what.
 */
public abstract class RequestSender {

    /** The paged list queries: str is "fromMs-toMs-limit". */
    public static final int CMD_QUERY_VIDEOS = 8031;
    public static final int CMD_QUERY_PHOTOS = 8032;

    /** The camera's address: the setting dvr.host (it may carry a port), else the camera's own. */
    public static String host() {
        // The property is read on every call, so setting it redirects later requests; its value is
        // used as given, with no scheme or trailing slash.
        return System.getProperty("dvr.host", "192.168.1.254");
    }

    public static String baseUrl() {
        return "http://" + host();
    }

    public static void sendCommand(int what, int cmd, OnResponseListener<String> listener) {
        send(what, baseUrl() + "/?custom=1&cmd=" + cmd, listener);
    }

    public static void sendCommandWithParam(int what, int cmd, int par, OnResponseListener<String> listener) {
        send(what, baseUrl() + "/?custom=1&cmd=" + cmd + "&par=" + par, listener);
    }

    public static void sendCommandWithString(int what, int cmd, String str, OnResponseListener<String> listener) {
        try {
            // str is encoded so that '+', '&', '/' or spaces reach the camera intact; if encoding
            // were to fail, the raw str is sent.
            str = URLEncoder.encode(str, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            AppLog.e("RequestSender", e.toString());
        }
        send(what, baseUrl() + "/?custom=1&cmd=" + cmd + "&str=" + str, listener);
    }

    /** 3005 with today's date. */
    public static void sendTimeSyncRequest(int what, int cmd, OnResponseListener<String> listener) {
        // Locale.US keeps the digits ASCII whatever the device language; the date is the phone's
        // local date.
        sendCommandWithString(what, cmd, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), listener);
    }

    /** 3006 with the time of day. */
    public static void sendFinishRequest(int what, int cmd, OnResponseListener<String> listener) {
        sendCommandWithString(what, cmd, new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()), listener);
    }

    public static void queryVideos(long fromMs, long toMs, int limit, int what, OnResponseListener<String> listener) {
        // With fromMs 0, toMs 1000 and limit 20, str is "0-1000-20", which encoding leaves as it
        // is.
        sendCommandWithString(what, CMD_QUERY_VIDEOS, fromMs + "-" + toMs + "-" + limit, listener);
    }

    public static void queryPhotos(long fromMs, long toMs, int limit, int what, OnResponseListener<String> listener) {
        sendCommandWithString(what, CMD_QUERY_PHOTOS, fromMs + "-" + toMs + "-" + limit, listener);
    }

    private static void send(int what, String url, OnResponseListener<String> listener) {
        AppLog.d("RequestSender", url);
        Request<String> request = NoHttp.createStringRequest(url);
        CCKit.getInstance().addRequest(what, request, listener);
    }
}
