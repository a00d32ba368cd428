package com.jb.smartkit.smartdatabase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class SmartQuery {

    public interface FindInBackgroundJob<T> {
        List<T> backgroundJob();
    }

    public interface CallbackFind<T> {
        void onFind(List<T> result);
    }

    /**
     * Runs the job on a new thread and hands its list to the callback on the main looper's thread
     *
     * @param job
     * @param callback
     */
    public static <T> void findInBackground(final FindInBackgroundJob<T> job,
                                            final CallbackFind<T> callback) {

        // Each call starts a new thread, so the job runs off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // If the job throws, that thread ends and the callback never runs.
                final List<T> result = job.backgroundJob();
                // The callback runs only once the main looper works through its queue. Under
                // Robolectric, the test has to idle the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onFind(result);
                    }
                });
            }
        }).start();
    }
}
