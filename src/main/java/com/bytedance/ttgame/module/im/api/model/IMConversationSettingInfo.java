/*
 * Plain holder for conversation settings, which IMConversation reads for its mute, stick-top and
 * favorite checks.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

public class IMConversationSettingInfo {
    @Deprecated
    public long version;
    @Deprecated
    public String conversationId;

    public boolean mute;
    @Deprecated
    public boolean stickTop;
    @Deprecated
    public boolean favor;
    @Deprecated
    public Map<String, String> ext;
}
