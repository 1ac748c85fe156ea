package com.yanzhenjie.nohttp.rest;

/**
 * Stand-in for NoHttp's Response (no registry serves NoHttp): the parsed body (text, or a Bitmap
 * that is null when the body is not an image), the failure (set only for onFailed, always with a
 * message), the status code and the time the exchange took. Nothing comes from a cache.
 */
public class Response<T> {

    private final T result;
    private final Exception exception;
    private final Headers headers;
    private final long networkMillis;

    Response(T result, Exception exception, int responseCode, long networkMillis) {
        this.result = result;
        this.exception = exception;
        this.headers = new Headers(responseCode);
        this.networkMillis = networkMillis;
    }

    public T get() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Headers getHeaders() {
        return headers;
    }

    public long getNetworkMillis() {
        return networkMillis;
    }

    public boolean isFromCache() {
        return false;
    }
}
