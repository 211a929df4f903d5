/*
 * Plain holder of one conversation's per-user settings: id, version, the top, mute and favourite
 * flags, and a string map of extras.
 */
package app.optional.im;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user's settings for a conversation.
 */
public class ConversationSettingInfo {
    private String conversationId;
    private long version;
    private boolean stickTop;
    private boolean mute;
    private boolean favor;
    /**
     * Starts as an empty map; setExt stores whatever it is given, null included, so getExt can
     * return null after setExt(null).
     */
    private Map<String, String> ext = new HashMap<>();

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isStickTop() {
        return stickTop;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isFavor() {
        return favor;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }
}
