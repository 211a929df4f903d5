package app.optional.im;

public class DraftManager {
    /**
     * Local only: the draft and its time, then an update of reason 5, as it can move the conversation.
     */
    public static void saveDraft(String content, String conversationId) {
        Conversation c = ConversationManager.getInstance().getConversation(conversationId);
        // For an unknown conversation the draft is dropped and no event fires.
        if (c == null) {
            return;
        }
        c.setDraftContent(content);
        // Wall-clock milliseconds.
        c.setDraftTime(System.currentTimeMillis());
        ConversationManager.getInstance().notifyUpdate(c, 5);
    }
}
