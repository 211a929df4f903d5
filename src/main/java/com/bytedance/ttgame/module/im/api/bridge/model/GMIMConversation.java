/*
 * Flat bridge-side view of a conversation. Its public fields cover identity, membership, the
 * current user's participant entry, last-message and unread state, draft, mention state and the
 * group profile. @Keep holds the class and its field names through code shrinking, and the
 * bridge's JSON output uses those names.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMConversation {

    public String conversationID;
    public int conversationType;
    public boolean isDissolved;
    public long shortID;
    public int belongingInbox;
    public boolean isCurrentUserAParticipant;
    public int participantsCount;
    public GMIMParticipant selfUserInfo;
    /** seconds */
    public long updatedAt;
    public String lastMessageIdentifier;
    public int unreadCount;
    /** seconds */
    public long draftAt;
    public String draftText;
    public boolean hasUnreadMention;
    public String oldestUnreadMentionMessageIdentifier;
    public boolean hasOlderMessages;
    public long ownerID;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public boolean mute;
}
