/*
 * Wraps the answer bytes and hands out a fresh stream on each call to in().
 */
package app.main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An HTTP answer body held in memory. */
public class ResponseBody {

    private final byte[] bytes;

    public ResponseBody(byte[] bytes) {
        // A null array becomes an empty one, so in() always has bytes to stream.
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public InputStream in() throws IOException {
        return new ByteArrayInputStream(bytes);
    }
}
