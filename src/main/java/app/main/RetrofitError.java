package app.main;

/** An error of a Retrofit call. */
public class RetrofitError extends Exception {
    /**
     * Keeps the underlying failure as the cause for logging and unwrapping.
     */
    public RetrofitError(String message, Throwable cause) {
        super(message, cause);
    }
}
