/*
 * Adapts the outcome of a core send to an MsgOpListener. On success it reports result code 0 with
 * the sent message. On failure it maps the IMError code through IMModelConverter2 and reports the
 * message given at construction. Both paths build the MsgOpResult from that message's send check
 * code and response extra message.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 * Answers the listener with the result code, the send check code and message, and the message.
 */
public class MessageSendCallback implements ResultCallback2<LocalMessage> {
    private final LocalMessage message;
    private final MsgOpListener listener;

    public MessageSendCallback(LocalMessage message, MsgOpListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onSuccess(LocalMessage result) {
        answer(0, result);
    }

    @Override
    public void onFailure(IMError error) {
        answer(IMModelConverter2.mapSendErrorCode(error.getCode()), message);
    }

    private void answer(int code, LocalMessage result) {
        // With a null listener, both outcomes do nothing.
        if (listener != null) {
            listener.onResult(new MsgOpResult(code, IMModelConverter2.getSendCheckCode(result),
                    IMModelConverter2.getSendResponseExtraMsg(result)), IMModelConverter2.toIMMessage(result));
        }
    }
}
