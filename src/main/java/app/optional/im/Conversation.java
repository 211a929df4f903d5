/*
 * Mutable record of one conversation as held locally: ids and type, membership, unread and index
 * counters, last and mentioned messages, draft text, and the shared profile and settings objects.
 * Getters and setters store and return references as given, so lists and nested objects are shared
 * with callers, not copied. No method here keeps the counters and indexes consistent with each
 * other or with lastMessage; whoever fills the object must do that.
 */
package app.optional.im;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation in the local store.
 */
public class Conversation {
    private String conversationId;
    private long conversationShortId;
    private int conversationType;
    private int inboxType;
    private String ticket;
    /**
     * Backs isMember() and setMember(boolean); it is separate from the member field even though
     * the setters share a name.
     */
    private boolean isMember;
    private int memberCount;
    /**
     * Starts as an empty list, so getMemberIds is non-null until setMemberIds(null).
     */
    private List<Long> memberIds = new ArrayList<>();
    /** The current user's membership entry. */
    private LocalMember member;
    /** Both members of a one-to-one conversation. */
    private List<LocalMember> singleChatMembers = new ArrayList<>();
    /**
     * A plain counter that defaults to 0; nothing here ties it to readIndex or to the list of
     * unread mentioned messages.
     */
    private long unreadCount;
    private long updatedTime;
    /**
     * minIndex, readIndex, lastMessageIndex and lastMessageOrderIndex are independent longs that
     * default to 0; no ordering between them is checked.
     */
    private long minIndex;
    private long readIndex;
    private long lastMessageIndex;
    private long lastMessageOrderIndex;
    private LocalMessage lastMessage;
    /**
     * Empty by default; setUnreadSelfMentionedMessages replaces the list reference instead of
     * merging into it.
     */
    private List<LocalMessage> unreadSelfMentionedMessages = new ArrayList<>();
    /**
     * Stays true until setHasMore(false) is called, so a freshly built conversation reports
     * hasMore() as true.
     */
    private boolean hasMore = true;
    private boolean dissolved;
    /**
     * draftTime and draftContent are set separately; clearing one does not clear the other.
     */
    private long draftTime;
    private String draftContent;
    /**
     * coreInfo and settingInfo are null until set, so callers must check them before reading the
     * name, icon or settings.
     */
    private ConversationCoreInfo coreInfo;
    private ConversationSettingInfo settingInfo;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getConversationShortId() {
        return conversationShortId;
    }

    public void setConversationShortId(long conversationShortId) {
        this.conversationShortId = conversationShortId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getInboxType() {
        return inboxType;
    }

    public void setInboxType(int inboxType) {
        this.inboxType = inboxType;
    }

    public String getTicket() {
        return ticket;
    }

    public boolean isMember() {
        return isMember;
    }

    /**
     * Has the same name as setMember(LocalMember) but writes the boolean flag; the argument type
     * decides which field changes.
     */
    public void setMember(boolean isMember) {
        this.isMember = isMember;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show up here.
     */
    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public LocalMember getMember() {
        return member;
    }

    /**
     * Replaces only the membership entry; isMember() keeps its old value.
     */
    public void setMember(LocalMember member) {
        this.member = member;
    }

    public List<LocalMember> getSingleChatMembers() {
        return singleChatMembers;
    }

    public void setSingleChatMembers(List<LocalMember> singleChatMembers) {
        this.singleChatMembers = singleChatMembers;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getMinIndex() {
        return minIndex;
    }

    public void setMinIndex(long minIndex) {
        this.minIndex = minIndex;
    }

    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long readIndex) {
        this.readIndex = readIndex;
    }

    public long getLastMessageIndex() {
        return lastMessageIndex;
    }

    public void setLastMessageIndex(long lastMessageIndex) {
        this.lastMessageIndex = lastMessageIndex;
    }

    public long getLastMessageOrderIndex() {
        return lastMessageOrderIndex;
    }

    public void setLastMessageOrderIndex(long lastMessageOrderIndex) {
        this.lastMessageOrderIndex = lastMessageOrderIndex;
    }

    public LocalMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(LocalMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public List<LocalMessage> getUnreadSelfMentionedMessages() {
        return unreadSelfMentionedMessages;
    }

    public void setUnreadSelfMentionedMessages(List<LocalMessage> unreadSelfMentionedMessages) {
        this.unreadSelfMentionedMessages = unreadSelfMentionedMessages;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isDissolved() {
        return dissolved;
    }

    public void setDissolved(boolean dissolved) {
        this.dissolved = dissolved;
    }

    public long getDraftTime() {
        return draftTime;
    }

    public void setDraftTime(long draftTime) {
        this.draftTime = draftTime;
    }

    public String getDraftContent() {
        return draftContent;
    }

    public void setDraftContent(String draftContent) {
        this.draftContent = draftContent;
    }

    public ConversationCoreInfo getCoreInfo() {
        return coreInfo;
    }

    public void setCoreInfo(ConversationCoreInfo coreInfo) {
        this.coreInfo = coreInfo;
    }

    public ConversationSettingInfo getSettingInfo() {
        return settingInfo;
    }

    public void setSettingInfo(ConversationSettingInfo settingInfo) {
        this.settingInfo = settingInfo;
    }
}
