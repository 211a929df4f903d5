package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;

public class MessageSendCallback implements ResultCallback2<LocalMessage> {
    private final LocalMessage message;
    private final MsgOpListener listener;

    public MessageSendCallback(LocalMessage message, MsgOpListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onSuccess(LocalMessage result) {
    }

    @Override
    public void onFailure(IMError error) {
    }
}
