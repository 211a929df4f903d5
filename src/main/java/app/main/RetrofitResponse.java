/*
 * Immutable pair of a status line and a typed body; both are kept as passed, so either may be
 * null.
 */
package app.main;

/** An HTTP answer: status line and body. */
public class RetrofitResponse<T> {

    private final HttpStatusLine statusLine;
    private final T body;

    public RetrofitResponse(HttpStatusLine statusLine, T body) {
        this.statusLine = statusLine;
        this.body = body;
    }

    public HttpStatusLine getStatusLine() {
        return statusLine;
    }

    public T getBody() {
        return body;
    }
}
