/*
 * Carries a failure to ResultCallback2.onFailure: local failures use the two-argument form with
 * negative codes such as -1001, and server refusals use the full form, filled from the answer's
 * fields.
 */
package app.optional.im;

/**
 * A failed core operation: local or server code, server status, and the server's check code and
 * message on refusals.
 */
public class IMError extends Exception {
    private final int code;
    private final int status;
    private final long checkCode;
    private final String checkMsg;
    /**
     * Set after construction, and only when the server answer has a logId.
     */
    private String logId;

    /**
     * Local failure: status and checkCode are 0, checkMsg is null, and the text is only the
     * exception message.
     */
    public IMError(int code, String message) {
        this(code, 0, 0, null, message);
    }

    public IMError(int code, int status, long checkCode, String checkMsg, String message) {
        super(message);
        this.code = code;
        this.status = status;
        this.checkCode = checkCode;
        this.checkMsg = checkMsg;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public long getCheckCode() {
        return checkCode;
    }

    public String getCheckMsg() {
        return checkMsg;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}
