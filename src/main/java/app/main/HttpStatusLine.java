/*
 * Immutable status code and reason phrase of an HTTP answer, read back through plain getters.
 */
package app.main;

/** Status code and reason phrase of an HTTP answer. */
public class HttpStatusLine {

    private final int status;
    private final String reason;

    public HttpStatusLine(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    /**
     * Any 2xx code counts: 200 and 299 pass, 199 and 300 fail.
     */
    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
