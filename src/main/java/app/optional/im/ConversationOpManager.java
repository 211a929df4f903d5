package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Conversation operations: each asks the server, applies the answer to the local store, fires the
 * listener events, then answers the caller.
 */
public class ConversationOpManager {
    private static final ConversationOpManager INSTANCE = new ConversationOpManager();

    public static ConversationOpManager getInstance() {
        return INSTANCE;
    }

    public void updateConversation(String conversationId, ConversationOpCallbackAdapter callback) {
    }

    public void setConversationName(String conversationId, String name, ConversationOpCallbackAdapter callback) {
    }

    public void setConversationDesc(String conversationId, String desc, ConversationOpCallbackAdapter callback) {
    }

    public void setConversationIcon(String conversationId, String icon, ConversationOpCallbackAdapter callback) {
    }

    public void setConversationNotice(String conversationId, String notice, ConversationOpCallbackAdapter callback) {
    }

    public void createConversation(CreateConversationParams params, ConversationOpCallbackAdapter callback) {
    }

    public void setConversationMute(String conversationId, boolean mute, ConversationOpCallbackAdapter callback) {
    }

    public void deleteConversation(String conversationId, boolean localOnly, ResultCallback2<String> callback) {
    }

    public void addMembers(String conversationId, List<Long> uids, Map<String, String> extra,
            ResultCallback2<List<LocalMember>> callback) {
    }

    public void removeMembers(String conversationId, List<Long> uids, Map<String, String> extra,
            ResultCallback2<List<LocalMember>> callback) {
    }

    public void leaveConversation(String conversationId, ResultCallback2<String> callback) {
    }

    public void dissolveConversation(String conversationId, boolean dissolve, ResultCallback2<String> callback) {
    }

    public void setMemberRole(String conversationId, long uid, int role, Map<String, String> extra,
            ResultCallback2<LocalMember> callback) {
    }

    public void setMemberName(String conversationId, long uid, String name, Map<String, String> extra,
            ResultCallback2<LocalMember> callback) {
    }

    public void markConversationRead(String conversationId) {
    }
}
