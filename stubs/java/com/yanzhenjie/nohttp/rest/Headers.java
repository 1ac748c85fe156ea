package com.yanzhenjie.nohttp.rest;

/**
 * Stand-in for NoHttp's Headers (no registry serves NoHttp): the reply's HTTP status code, 0 when
 * no reply came.
 */
public class Headers {

    private final int responseCode;

    Headers(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
