package app.optional.im;

/**
 * Work run off the main thread by AsyncExecutor.
 */
public interface AsyncTask<T> {
    /**
     * To the callback, a null result looks the same as a task that threw.
     */
    T call();
}
