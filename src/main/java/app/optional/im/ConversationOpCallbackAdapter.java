/*
 * Adapts the core success and failure callbacks for one conversation operation to a single
 * ConversationOpListener.onResult call; with a null listener, both callbacks do nothing.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;

/**
 * Turns a core conversation result into ConversationOpListener.onResult.
 */
public class ConversationOpCallbackAdapter implements ResultCallback2<Conversation> {
    private final ConversationOpListener listener;

    public ConversationOpCallbackAdapter(ConversationOpListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        if (listener != null) {
            // Success is reported as result code 0, together with the converted conversation.
            listener.onResult(new ConversationOpResult(0), IMModelConverter2.toIMConversation(conversation));
        }
    }

    @Override
    public void onFailure(IMError error) {
        if (listener != null) {
            // Failure converts the error into the result and passes a null conversation.
            listener.onResult(IMModelConverter2.toConversationOpResult(error), null);
        }
    }
}
