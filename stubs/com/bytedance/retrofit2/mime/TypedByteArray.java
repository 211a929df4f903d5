// Stand-in for the Retrofit library's byte-array request body.
package com.bytedance.retrofit2.mime;

import app.main.RequestBody;

public class TypedByteArray implements RequestBody {

    private final String mimeType;
    private final byte[] bytes;

    public TypedByteArray(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        // Null bytes become empty here, where Retrofit's TypedByteArray throws.
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
