package app.optional.im;

/**
 * An HTTP request of the core: full URL, content type and body.
 */
public class ImRequest {
    private final String url;
    private final String contentType;
    private final byte[] body;

    public ImRequest(String url, String contentType, byte[] body) {
        this.url = url;
        this.contentType = contentType;
        // The array is kept as given, not copied, so a later change to it changes the request.
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }
}
