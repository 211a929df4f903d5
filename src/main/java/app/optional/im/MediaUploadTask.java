/*
 * Sends a message's attachments one at a time and reports the result. start marks the message as
 * sending and asks the server for an upload URL for the inbox, conversation and uuid. upload then
 * walks the attachment list by index. For each attachment it reads the local file, posts the
 * bytes, and handles the answer on the main thread before it moves to the next index. After the
 * last attachment succeeds, the listener hears onUploadSuccess and the callback hears onUploaded
 * and then onSend. A file read error or a missing "url" in an answer stops the chain through fail.
 */
package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Uploads a message's attachments: an upload URL from the server, then each file's bytes to it;
 * each attachment gets its remote URL, then the callback hears onUploaded and onSend.
 */
public class MediaUploadTask {
    private static final String TAG = MediaUploadTask.class.getSimpleName();

    public interface Callback {
        void onUploaded(LocalMessage message);

        void onSend(LocalMessage message);
    }

    final MediaMsgUploadListener listener;
    final LocalMessage message;
    final Callback callback;
    /**
     * Each upload answer is handed to this main-looper handler, so the attachment changes and the
     * next upload step run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaUploadTask(MediaMsgUploadListener listener, LocalMessage message, Callback callback) {
        this.listener = listener;
        this.message = message;
        this.callback = callback;
    }

    void start(int inboxType) {
        MessageModel.markSending(message);
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("conversationId", message.getConversationId());
        params.put("uuid", message.getUuid());
        IMCoreClient.getInstance().request("/v1/upload/url", params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                if (listener != null) {
                    listener.onGetUrlSuccess(message.getUuid(), true);
                }
                // The chain always starts at index 0. If the message has no attachments, the first
                // call sees 0 == size and reports success at once.
                upload(data.get("uploadUrl").getAsString(), 0);
            }

            @Override
            public void onFailure(IMError error) {
                if (listener != null) {
                    listener.onGetUrlFail(message.getUuid(), true);
                }
                MessageModel.markFailed(message, error);
            }
        });
    }

    /**
     * Uploads attachment i and then the next ones.
     */
    private void upload(String uploadUrl, int i) {
        List<Attachment> attachments = message.getAttachments();
        // This is reached only after every earlier index has succeeded. For example, with two
        // attachments, calls with i = 0 and i = 1 upload, and the call with i = 2 ends here.
        if (i == attachments.size()) {
            if (listener != null) {
                listener.onUploadSuccess(message.getUuid(), true);
            }
            callback.onUploaded(message);
            callback.onSend(message);
            return;
        }
        Attachment attachment = attachments.get(i);
        byte[] bytes;
        try {
            // The whole file is held in memory as one byte array before the request is made.
            bytes = Files.readAllBytes(Paths.get(attachment.getLocalPath()));
        } catch (IOException e) {
            Timber.tag(TAG).e(e);
            // Later attachments are never tried, and the message as a whole is marked failed.
            fail(attachment, "upload fail, " + e.getMessage());
            return;
        }
        // Each attachment has its own endpoint, made from the upload URL plus "/" and its index.
        // For example, the third attachment posts to uploadUrl + "/2".
        ImRequest request = new ImRequest(uploadUrl + "/" + i, attachment.getMimeType(), bytes);
        IMCoreClient.getInstance().getCallback().sendRequest(request, (result, s1, s2, status) -> {
            JsonObject answer = IMCoreClient.bodyJson(result);
            // A null body or a body without "url" counts as a failure, whatever the status is.
            String remoteUrl = answer == null || !answer.has("url") ? null : answer.get("url").getAsString();
            mainHandler.post(() -> {
                if (remoteUrl == null) {
                    // The status appears only in the failure reason; the success check rests on
                    // remoteUrl alone.
                    fail(attachment, "upload fail, status " + status);
                    return;
                }
                attachment.setRemoteUrl(remoteUrl);
                attachment.setUploadProgress(100);
                attachment.setStatus(IMConstants.MsgSendStatus.SUCCESS);
                if (listener != null) {
                    listener.onUploadProgress(message.getUuid());
                }
                // Recursing only after a success keeps the uploads strictly in list order, never
                // in parallel.
                upload(uploadUrl, i + 1);
            });
        });
    }

    /**
     * Only this attachment becomes FAIL; earlier ones keep SUCCESS. The message gets an IMError
     * with code -1000 and the given reason.
     */
    private void fail(Attachment attachment, String reason) {
        attachment.setStatus(IMConstants.MsgSendStatus.FAIL);
        if (listener != null) {
            listener.onUploadFail(message.getUuid(), true);
        }
        MessageModel.markFailed(message, new IMError(-1000, reason));
    }
}
