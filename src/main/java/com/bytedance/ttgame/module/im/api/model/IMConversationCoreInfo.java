/*
 * Plain holder for a conversation's descriptive data: ID, name, description, icon, owner, notice,
 * extension map.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

public class IMConversationCoreInfo {
    @Deprecated
    public long version;

    public String conversationId;

    public String name;

    public String desc;

    public String icon;

    public long owner;

    public Map<String, String> ext;

    public String secOwner;

    public String notice;
}
