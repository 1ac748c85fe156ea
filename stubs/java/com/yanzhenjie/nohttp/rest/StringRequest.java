package com.yanzhenjie.nohttp.rest;

import java.nio.charset.Charset;

/**
 * Stand-in for NoHttp's StringRequest (no registry serves NoHttp): the body as UTF-8 text.
 */
public class StringRequest extends Request<String> {

    public StringRequest(String url) {
        super(url);
    }

    @Override
    protected String parse(byte[] body) {
        // Always UTF-8; NoHttp reads the Content-Type charset.
        return new String(body, Charset.forName("UTF-8"));
    }
}
