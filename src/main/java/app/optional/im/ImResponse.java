/*
 * An immutable HTTP answer that can only be made through ResponseBuilder, since the constructor is
 * private; IMCoreClient.bodyJson reads its body.
 */
package app.optional.im;

/**
 * An HTTP answer: status, reason and body (the body may be null).
 */
public class ImResponse {
    private final int status;
    private final String reason;
    private final byte[] body;

    private ImResponse(int status, String reason, byte[] body) {
        this.status = status;
        this.reason = reason;
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Unset fields keep their defaults, status 0 and reason and body null; each build call gives a
     * new ImResponse holding the same body array.
     */
    public static class ResponseBuilder {
        private int status;
        private String reason;
        private byte[] body;

        public ResponseBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public ResponseBuilder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public ResponseBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public ImResponse build() {
            return new ImResponse(status, reason, body);
        }
    }
}
