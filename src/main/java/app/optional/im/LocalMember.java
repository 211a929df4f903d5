/*
 * Plain holder of one member of one conversation. ConversationOpManager matches members by uid
 * alone, ignoring role, alias and the other fields, when it diffs member lists or looks up an
 * updated member.
 */
package app.optional.im;

/**
 * A member of a conversation.
 */
public class LocalMember {
    private String conversationId;
    private int conversationType;
    private long uid;
    private String secUid;
    private int role;
    private String alias;
    private long sortOrder;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getSecUid() {
        return secUid;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }
}
