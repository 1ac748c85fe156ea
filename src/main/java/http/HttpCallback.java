/*
 * Gives NoHttp string response listeners empty start and finish hooks, so subclasses only write
 * onSucceed and onFailed.
 */
package http;

import com.yanzhenjie.nohttp.rest.OnResponseListener;

/**
 * A reply listener whose start (and, unless overridden, finish) needs nothing; the subclass
 * handles success and failure.
 */
public abstract class HttpCallback implements OnResponseListener<String> {

    /**
     * Empty on purpose: the what code is ignored at start.
     */
    @Override
    public void onStart(int what) {
    }

    @Override
    public void onFinish(int what) {
    }
}
