/*
 * Sends an IM request as an asynchronous HTTP POST through the framework's Retrofit service and
 * reports the outcome to an ImCallback. send builds a Retrofit instance for the request URL, posts
 * the body, and enqueues the call. The anonymous callback turns a response into either an
 * Exception or an ImResponse whose body comes from readBytes. Missing responses and transport
 * failures go through onFailure.
 */
package app.optional.im;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.utils.IMHttpApi;

import app.main.RetrofitCallback;
import app.main.RetrofitError;
import app.main.RetrofitResponse;
import app.main.HttpHeader;
import app.main.HttpStatusLine;
import app.main.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import timber.log.Timber;

public class ImRequestSender {

    private static final String TAG = ImRequestSender.class.getSimpleName();

    public static void send(ImRequest imRequest, ImCallback callback) {
        // A null request returns without calling the callback, so the caller is never notified.
        if (imRequest == null) {
            return;
        }

        IRetrofitService service = ServiceManager.get().getService(IRetrofitService.class);
        // A new Retrofit instance is built per call from the request URL, which is also passed to
        // doPost as the target.
        IMHttpApi api = service.createNewRetrofit(imRequest.getUrl()).create(IMHttpApi.class);
        // The Accept header reuses the request's content type, the same value that types the
        // byte-array body.
        HttpHeader header = new HttpHeader("Accept", imRequest.getContentType());

        Call<ResponseBody> call = api.doPost(imRequest.getUrl(), Collections.singletonList(header), new TypedByteArray(imRequest.getContentType(), imRequest.getBody()));
        call.enqueue(new RetrofitCallback<ResponseBody>() {


            @Override
            public void onSuccess(Call<ResponseBody> call, RetrofitResponse<ResponseBody> result) {

            }

            @Override
            public void onError(RetrofitError error) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, RetrofitResponse<ResponseBody> response) {
                // Without a callback the response is dropped and its body is never read.
                if (callback == null) {
                    return;
                }

                if (response != null && response.getStatusLine() != null) {
                    HttpStatusLine statusLine = response.getStatusLine();

                    // A non-success status such as 404 yields an Exception carrying the reason
                    // text and the real status, and the body is skipped.
                    if (!statusLine.isSuccessful()) {
                        callback.onResult(new Exception(statusLine.getReason()), "", "", statusLine.getStatus());
                        return;
                    }

                    // data is null when the body is absent or reading fails, and ImResponse
                    // receives that null.
                    byte[] data = readBytes(response.getBody());

                    ImResponse imResponse = new ImResponse.ResponseBuilder()
                            .setStatus(statusLine.getStatus())
                            .setReason(statusLine.getReason())
                            .setBody(data).build();

                    callback.onResult(imResponse, "", "", statusLine.getStatus());
                } else {
                    // A null response or status line is treated as a failure with no throwable.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    // Every failure reports the fixed status 400; t is null when reached from
                    // onResponse.
                    callback.onResult(new Exception(t), "", "", 400);
                }
            }

        });

    }

    /**
     * Returns null for a null body or when any read fails, since the exception is only logged.
     */
    private static byte[] readBytes(ResponseBody body) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] bytes = null;
        if (body == null) {
            return null;
        }

        try {
            byte[] buffer = new byte[1024];
            in = body.in();
            out = new ByteArrayOutputStream();

            int length;
            // read returns -1 at end of stream; only length bytes are written, so a final 300-byte
            // read adds 300 bytes, not 1024.
            while (-1 != (length = in.read(buffer))) {
                out.write(buffer, 0, length);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        } finally {
            // Closing happens in finally so streams are released even after a failed read; close
            // errors are printed, not rethrown.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return bytes;
    }

}
