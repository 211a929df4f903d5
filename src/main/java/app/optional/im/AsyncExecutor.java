package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Runs a task on a background thread and hands its result to the callback on the main looper.
 */
public class AsyncExecutor {
    private static final String TAG = AsyncExecutor.class.getSimpleName();

    /**
     * Daemon threads never keep the process alive. The cached pool adds a thread whenever all
     * existing ones are busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "im-async");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A task that throws is logged and reported as null.
     */
    public static <T> void execute(AsyncTask<T> task, ResultCallback<T> cb) {
        if (task == null) {
            return;
        }
        // Results always arrive on the main thread, even when execute is called from a background
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            T result = null;
            try {
                result = task.call();
            } catch (Exception e) {
                Timber.tag(TAG).e(e);
            }
            final T value = result;
            // With a null callback the task still runs. With a null task nothing runs and no
            // callback comes.
            if (cb != null) {
                handler.post(() -> cb.onResult(value));
            }
        });
    }
}
