/*
 * Runs every load on one background thread, so requests queue and download one at a time. Each
 * result is posted to the main looper, so the listener's methods never run on the worker.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images to the cache folder off the main thread, trying each URL up to maxAttempts
 * times, and reports to the listener on the main thread.
 */
public class PhotoLoader {

    public interface Listener {
        void onPhotoLoaded(String requestedUrl, String imagePath);

        void onPhotoFailedToLoad(String requestedUrl, int attemptNumber);
    }

    private final Context context;
    private final int maxAttempts;
    private final Listener listener;
    /**
     * A single thread, so a second load waits until the first has finished all its attempts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PhotoLoader(Context context, int maxAttempts, Listener listener) {
        this.context = context;
        this.maxAttempts = maxAttempts;
        this.listener = listener;
    }

    public void load(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With maxAttempts 3 and every download failing, the listener gets
                // onPhotoFailedToLoad with 1, 2 and 3 and never onPhotoLoaded; with maxAttempts 0
                // or less it hears nothing.
                for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                    try {
                        final File file = Utils.downloadToFile(url, context.getCacheDir());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPhotoLoaded(url, file.getPath());
                            }
                        });
                        // Stops after the first success, so success is reported once.
                        return;
                    } catch (IOException e) {
                        // A final copy of the loop variable, because the anonymous Runnable can
                        // only capture final locals.
                        final int attemptNumber = attempt;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPhotoFailedToLoad(url, attemptNumber);
                            }
                        });
                    }
                }
            }
        });
    }

    public void shutdown() {
        // Interrupts the running load and drops queued ones; results already posted to the main
        // looper still reach the listener.
        executor.shutdownNow();
    }
}
