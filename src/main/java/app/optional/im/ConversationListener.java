/*
 * Callback contract for conversation events: query results; delete, create, dissolve and leave;
 * member loads and member changes; and the outcome of message queries. An implementer also reports
 * an inbox type through getInboxType, which is read from it rather than pushed to it.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Conversation and member events from ConversationManager.
 */
public interface ConversationListener {
    void onQueryConversation(Map<String, Conversation> conversations);

    void onDeleteConversation(Conversation conversation);

    /**
     * Reasons 2, 5 and 9 mean the conversation list may have changed (order or membership).
     */
    void onUpdateConversation(Conversation conversation, int reason);

    void onCreateConversation(Conversation conversation);

    void onDissolveConversation(Conversation conversation);

    void onLeaveConversation(Conversation conversation);

    void onLoadMember(String conversationId, List<LocalMember> members);

    void onUpdateMembers(List<LocalMember> members);

    void onAddMembers(List<LocalMember> members);

    void onRemoveMembers(List<LocalMember> members);

    int getInboxType();

    /**
     * indexList holds Long values for a query that succeeded; onQueryMessageFailed names the same
     * conversation and type but carries no list.
     */
    void onQueryMessage(String conversationId, int type, List<Long> indexList);

    void onQueryMessageFailed(String conversationId, int type);
}
