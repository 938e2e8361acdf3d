package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A small stand-in for AsyncTask. execute runs onPreExecute on the calling (main) thread, then
 * doInBackground on one shared background thread (tasks run one after another, as AsyncTask's
 * default executor does), then onPostExecute on the main looper. A task cancelled before its
 * result is delivered skips onPostExecute. The status becomes FINISHED on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled = false;
    private volatile Thread worker;

    public final Status getStatus() {
        return status;
    }

    /**
     * Marks the task cancelled; with mayInterruptIfRunning a running doInBackground is
     * interrupted. Returns false when the task has already finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (status == Status.FINISHED) {
            return false;
        }
        cancelled = true;
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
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
                worker = Thread.currentThread();
                Result result = null;
                boolean completed = false;
                try {
                    result = doInBackground(params);
                    completed = true;
                } finally {
                    worker = null;
                    // Do not leave an interrupt from cancel() on the shared thread.
                    Thread.interrupted();
                    final Result finalResult = result;
                    final boolean deliver = completed;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deliver && !cancelled) {
                                onPostExecute(finalResult);
                            }
                            status = Status.FINISHED;
                        }
                    });
                }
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
