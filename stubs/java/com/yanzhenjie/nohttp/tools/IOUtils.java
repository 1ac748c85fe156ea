package com.yanzhenjie.nohttp.tools;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for NoHttp's IOUtils (no registry serves NoHttp): closes a stream or socket, ignoring
 * null and errors.
 */
public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
