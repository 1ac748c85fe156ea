package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Stand-in for NoHttp's RequestQueue (no registry serves NoHttp), made by NoHttp.newRequestQueue.
 * One worker thread runs the requests with OkHttp in the order they were added, and each
 * request's callbacks are posted to the main thread, so replies arrive in send order. add may be
 * called from any thread. A cancelled request gets no further callbacks; the queue stays usable.
 */
public class RequestQueue {

    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request<?>> unanswered = new ArrayList<Request<?>>();
    /**
     * A single thread, so requests never overlap; NoHttp's own queue runs several at once by
     * default.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestQueue");
            thread.setDaemon(true);
            return thread;
        }
    });
    private Call runningCall;
    private Request<?> running;

    public RequestQueue(OkHttpClient client) {
        this.client = client;
    }

    public synchronized <T> void add(final int what, final Request<T> request,
            final OnResponseListener<T> listener) {
        unanswered.add(request);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                execute(what, request, listener);
            }
        });
    }

    /** Cancels every request added with setCancelSign(sign) that has not been answered yet. */
    public synchronized void cancelBySign(Object sign) {
        for (Request<?> request : unanswered) {
            if (request.cancelSign == sign) {
                cancel(request);
            }
        }
    }

    /** Cancels every request not answered yet. */
    public synchronized void cancelAll() {
        for (Request<?> request : unanswered) {
            cancel(request);
        }
    }

    private void cancel(Request<?> request) {
        request.canceled = true;
        if (request == running && runningCall != null) {
            runningCall.cancel();
        }
    }

    private <T> void execute(final int what, final Request<T> request,
            final OnResponseListener<T> listener) {
        synchronized (this) {
            if (request.canceled) {
                unanswered.remove(request);
                return;
            }
            running = request;
        }
        deliver(request, false, new Runnable() {
            @Override
            public void run() {
                listener.onStart(what);
            }
        });
        long start = System.nanoTime();
        Response<T> response;
        okhttp3.Response reply = null;
        try {
            Call call = client.newCall(new okhttp3.Request.Builder().url(request.url).build());
            synchronized (this) {
                runningCall = call;
                if (request.canceled) {
                    call.cancel();
                }
            }
            reply = call.execute();
            T result = request.parse(reply.body().bytes());
            response = new Response<T>(result, null, reply.code(), millisSince(start));
        } catch (IOException | IllegalArgumentException e) {
            // A malformed URL fails like an unreachable one. Callers read
            // getException().getMessage() without a null check.
            Exception error = e.getMessage() != null ? e : new IOException(e.toString(), e);
            int code = reply != null ? reply.code() : 0;
            response = new Response<T>(null, error, code, millisSince(start));
        } finally {
            if (reply != null) {
                reply.close();
            }
            synchronized (this) {
                if (running == request) {
                    running = null;
                    runningCall = null;
                }
            }
        }
        final Response<T> answer = response;
        deliver(request, true, new Runnable() {
            @Override
            public void run() {
                if (answer.getException() == null) {
                    listener.onSucceed(what, answer);
                } else {
                    listener.onFailed(what, answer);
                }
                listener.onFinish(what);
            }
        });
    }

    private static long millisSince(long startNanos) {
        return (System.nanoTime() - startNanos) / 1000000L;
    }

    /**
     * Posts to the main thread; dropped there if the request was cancelled meanwhile. The last
     * callback takes the request off the unanswered list.
     */
    private void deliver(final Request<?> request, final boolean last, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    synchronized (RequestQueue.this) {
                        unanswered.remove(request);
                    }
                }
                if (!request.canceled) {
                    callback.run();
                }
            }
        });
    }
}
