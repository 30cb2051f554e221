/*
 * Runs PostTasks one after another on a background HandlerThread and gives callers a blocking send
 * that returns the final status. send wraps its arguments in a DownloadRequest, queues the task,
 * and waits on a latch that the task's callback releases.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RequestManager {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance.
     */
    private volatile static RequestManager instance;

    private final Handler priorityHandler;
    private final Handler normalHandler;

    private RequestManager() {
        // Priorities use the 1 to 10 scale of java.lang.Thread.
        priorityHandler = createHandler("priority_thread", 7);
        normalHandler = createHandler("normal_thread", 8);
    }

    private Handler createHandler(String threadName, int priority) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.setPriority(priority);
        thread.start();
        return new Handler(getLooperOf(thread));
    }

    private Looper getLooperOf(HandlerThread thread) {
        return thread.getLooper();
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    // 新增任务的函数
    private synchronized void enqueue(DownloadTask task) {
        // There is only one looper thread, so tasks run in order, one at a time, and a slow
        // retrying task delays every later send.
        normalHandler.post(task);
    }

    public int send(@NonNull Context context, int namespace, @NonNull String url, @NonNull byte[] body, @Nullable Map<String, String> header, @NonNull String ua) {
        DownloadRequest request = new DownloadRequest(url);
        request.requestHeaders = header;
        request.namespace = namespace;
        request.userAgent = ua;
        // Redirects are handled by PostTask itself, using the stored redirect count.
        request.followRedirects = false;

        final CountDownLatch latch = new CountDownLatch(1);
        // The array lets the anonymous callback write the result, and the latch makes that write
        // visible once await returns.
        final int[] status = new int[1];
        enqueue(new PostTask(context, body, request, new ResponseCallback() {
            @Override
            public void onResponse(@NonNull Context context, @NonNull DownloadRequest request, @Nullable byte[] response) {
                status[0] = request.statusCode;
                latch.countDown();
            }
        }));

        try {
            // Waits at most 60 s. On a timeout, status[0] is still 0 and send returns 0 while the
            // task may keep running. Calling send from normal_thread itself blocks the very task
            // it waits for and costs the full 60 s.
            latch.await(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // 195 is the same code PostTask reports when network use is not allowed.
            return 195;
        }
        return status[0];
    }
}
