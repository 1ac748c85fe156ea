package http;

import com.yanzhenjie.nohttp.rest.OnResponseListener;

/**
 * A reply listener whose start needs nothing; the subclass handles success, failure and finish.
 */
public abstract class HttpCallback implements OnResponseListener<String> {

    @Override
    public void onStart(int what) {
    }
}
