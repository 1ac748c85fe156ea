package com.yanzhenjie.nohttp.rest;

/**
 * Stand-in for NoHttp's CacheMode (no registry serves NoHttp): the one mode the callers set. The
 * stand-in keeps no cache, so every request already behaves this way.
 */
public enum CacheMode {
    NONE_CACHE_REQUEST_NETWORK
}
