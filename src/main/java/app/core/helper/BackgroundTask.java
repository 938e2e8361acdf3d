package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, as AsyncTask did: execute runs onPreExecute on the calling (main)
 * thread, then doInBackground on one shared background thread (tasks run one after another), then
 * onPostExecute on the main looper. A task cancelled in onPreExecute runs no doInBackground; a
 * cancelled task skips onPostExecute. The status becomes FINISHED on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;
    public volatile boolean cancelled = false;

    public final Status getStatus() {
        return status;
    }

    // Returns false when the task has already finished
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != Status.FINISHED;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = Status.FINISHED;
            return this;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = Status.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
