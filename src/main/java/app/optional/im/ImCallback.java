package app.optional.im;

/**
 * Answer to an ImRequest: result is an ImResponse, or an Exception on failure; status is the HTTP
 * status (400 for transport failures).
 */
public interface ImCallback {
    /**
     * The callers shown here read only result and status.
     */
    void onResult(Object result, String s1, String s2, int status);
}
