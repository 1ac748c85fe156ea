package com.yanzhenjie.nohttp.cache;

/**
 * Stand-in for NoHttp's DiskCacheStore (no registry serves NoHttp): names the cache folder. The
 * stand-in keeps no HTTP cache, so every request goes to the network.
 */
public class DiskCacheStore {

    public DiskCacheStore(String cacheDirectory) {
    }
}
