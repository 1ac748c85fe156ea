package com.yanzhenjie.nohttp.rest;

import java.io.IOException;

/**
 * Stand-in for NoHttp's Request (no registry serves NoHttp): a GET of one URL, made by
 * NoHttp.createStringRequest / createImageRequest and run by RequestQueue. A request whose cancel
 * sign is passed to RequestQueue.cancelBySign is dropped: none of its callbacks run after that.
 */
public abstract class Request<T> {

    final String url;
    Object cancelSign;
    volatile boolean canceled;

    protected Request(String url) {
        this.url = url;
    }

    /** Turns the reply body into the result. */
    protected abstract T parse(byte[] body) throws IOException;

    public void setCacheMode(CacheMode cacheMode) {
        // The stand-in keeps no cache: every request goes to the network.
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }
}
