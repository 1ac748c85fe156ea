package com.yanzhenjie.nohttp.rest;

/**
 * Stand-in for NoHttp's OnResponseListener (no registry serves NoHttp). RequestQueue calls it on
 * the main thread: onStart, then onSucceed (any HTTP reply) or onFailed (no reply: refused,
 * timed out, ...), then onFinish. `what` is the number given to RequestQueue.add.
 */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
