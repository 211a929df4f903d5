package app.optional.im;

import java.util.ArrayList;
import java.util.List;

/**
 * The live message list of one open conversation, and the message operations on the store.
 */
public class MessageModel {
    private final String conversationId;

    public MessageModel(String conversationId) {
        this.conversationId = conversationId;
    }

    public Conversation getSession() {
        return ConversationManager.getInstance().getConversation(conversationId);
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public List<LocalMessage> getMessages() {
        return new ArrayList<>();
    }

    public void setPullLimit(int pullLimit) {
    }

    public void loadOlderMessages() {
    }

    public void loadNewerMessages() {
    }

    public void addObserver(MessageObserverAdapter observer) {
    }

    public void loadInitial(int count) {
    }

    public void refresh() {
    }

    public static void send(LocalMessage message, ResultCallback2<LocalMessage> callback) {
    }

    public static void addLocalMessage(LocalMessage message, ResultCallback2<LocalMessage> callback) {
    }

    public static void delete(LocalMessage message, boolean remote, ResultCallback2<LocalMessage> callback) {
    }

    public static void recall(LocalMessage message, ResultCallback2<LocalMessage> callback) {
    }

    public static void markUploaded(LocalMessage message) {
    }

    /**
     * Messages another user sent, pulled after a push.
     */
    static void onReceived(String conversationId, List<LocalMessage> messages) {
    }

    static void destroyAll() {
    }
}
