package app.optional.im;

import java.util.List;

public class MessageBroadcaster {
    public static void broadcastMessage(int inboxType, LocalMessage message, MessageSendCallback callback) {
    }

    public static void fetchNewMessages(int inboxType, long conversationShortId, long cursor, long limit,
            ResultCallback2<MessagePage> callback) {
    }

    public static void fetchUserCounts(int inboxType, List<Conversation> conversations,
            ResultCallback2<List<Conversation>> callback) {
    }
}
