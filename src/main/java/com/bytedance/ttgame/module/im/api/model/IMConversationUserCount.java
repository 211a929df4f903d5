/*
 * User count of one conversation, keyed by its short id and type.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMConversationUserCount {

    public long conversationShortId;

    public int conversationType;

    public int count;
}
