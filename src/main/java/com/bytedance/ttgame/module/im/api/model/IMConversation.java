/*
 * Mutable conversation model whose public fields are filled in by callers, while its methods only
 * derive answers from those fields. The mute, stick-top and favorite checks read through
 * settingInfo and give false when settingInfo is null. Whether the conversation is local depends
 * only on conversationShortId. The self-mention helpers read the unreadSelfMentionedMessages list.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMConversation {

    public int conversationType;

    public String conversationId;

    /**
     * 作为isLocal标志 (<= 0 表示本地会话)
     */
    public long conversationShortId;

    @Deprecated
    public long minIndex;

    public IMMessage lastMessage;

    public long lastMessageIndex;

    public long lastMessageOrderIndex;

    /**
     * 已读位置
     */
    @Deprecated
    public long readIndex;

    public long unreadCount;

    /**
     * Starts as true and only changes when a caller assigns it.
     */
    public boolean hasMore = true;

    @Deprecated
    public String ticket;

    public long updatedTime;

    public int inboxType;

    public boolean isMember;

    public boolean dissolved = false;

    public String draftContent;

    public long draftTime;

    public int memberCount;

    public IMMember member;
    @Deprecated
    public List<Long> memberIds;

    public IMConversationCoreInfo coreInfo;

    public IMConversationSettingInfo settingInfo;

    @Deprecated
    public List<IMMessage> unreadSelfMentionedMessages;

    public boolean isMute() {
        return settingInfo != null && settingInfo.mute;
    }

    @Deprecated
    public boolean isStickTop() {
        return settingInfo != null && settingInfo.stickTop;
    }

    @Deprecated
    public boolean isFavorite() {
        return settingInfo != null && settingInfo.favor;
    }

    public boolean isLocal() {
        return conversationShortId <= 0;
    }

    public boolean hasUnreadSelfMentionedMsg() {
        return unreadSelfMentionedMessages != null && !unreadSelfMentionedMessages.isEmpty();
    }

    public String getFirstUnreadSelfMentionedMsgId() {
        IMMessage msg = getFirstUnreadSelfMentionedMsg();
        // Gives null both when no mentioned message exists and when that message's uuid is null.
        return msg == null ? null : msg.uuid;
    }

    public IMMessage getFirstUnreadSelfMentionedMsg() {
        if (unreadSelfMentionedMessages != null && !unreadSelfMentionedMessages.isEmpty()) {
            // Returns the last element, not index 0; for a list of three messages it returns the
            // one at index 2.
            return unreadSelfMentionedMessages.get(unreadSelfMentionedMessages.size() - 1);
        }
        return null;
    }
}
