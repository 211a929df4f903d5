package app.optional.im;

/**
 * Receives an AsyncExecutor result on the main looper.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
