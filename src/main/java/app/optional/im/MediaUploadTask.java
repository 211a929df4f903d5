package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

public class MediaUploadTask {
    public interface Callback {
        void onUploaded(LocalMessage message);

        void onSend(LocalMessage message);
    }

    final MediaMsgUploadListener listener;
    final LocalMessage message;
    final Callback callback;

    public MediaUploadTask(MediaMsgUploadListener listener, LocalMessage message, Callback callback) {
        this.listener = listener;
        this.message = message;
        this.callback = callback;
    }
}
