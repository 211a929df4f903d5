package app.optional.im;

/**
 * Outcome of a core operation: a result or an IMError.
 */
public interface ResultCallback2<T> {
    /**
     * MessageModel's operations call neither method when given a null message.
     */
    void onSuccess(T result);

    void onFailure(IMError error);
}
