package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.cache.DiskCacheStore;

/**
 * Stand-in for NoHttp's InitializationConfig (no registry serves NoHttp): the global timeouts, in
 * milliseconds, that NoHttp.newRequestQueue gives its OkHttp client. The cache store and network
 * executor are accepted as the callers pass them; the stand-in always uses OkHttp and keeps no
 * HTTP cache.
 */
public class InitializationConfig {

    final int connectionTimeout;
    final int readTimeout;

    private InitializationConfig(Builder builder) {
        connectionTimeout = builder.connectionTimeout;
        readTimeout = builder.readTimeout;
    }

    /**
     * This stub ignores the context argument, whereas NoHttp's builder keeps the application
     * context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int connectionTimeout = 10000;
        private int readTimeout = 10000;

        public Builder connectionTimeout(int timeout) {
            connectionTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public Builder cacheStore(DiskCacheStore cacheStore) {
            return this;
        }

        public Builder networkExecutor(OkHttpNetworkExecutor executor) {
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
