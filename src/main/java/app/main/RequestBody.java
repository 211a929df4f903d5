package app.main;

/** An HTTP request body (see com.bytedance.retrofit2.mime.TypedByteArray). */
public interface RequestBody {
}
