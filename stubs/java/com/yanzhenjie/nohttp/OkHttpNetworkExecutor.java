package com.yanzhenjie.nohttp;

/**
 * Stand-in for NoHttp's OkHttpNetworkExecutor (no registry serves NoHttp): names OkHttp as the
 * network layer, which is the only one the stand-in has.
 */
public class OkHttpNetworkExecutor {
}
