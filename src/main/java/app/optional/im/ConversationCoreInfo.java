/*
 * Mutable holder for a conversation's shared profile: name, description, icon, notice, owner ids,
 * a version number and string extras. Values are stored as given, with no checks.
 */
package app.optional.im;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversation's shared profile: name, description, icon, notice, owner.
 */
public class ConversationCoreInfo {
    private String conversationId;
    /**
     * A version number set by callers; this class never compares it or increments it.
     */
    private long version;
    private String name;
    private String desc;
    private String icon;
    private String notice;
    private long owner;
    private String secOwner;
    /**
     * Starts as an empty map. getExt returns the live map, so edits made through it change this
     * object.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getSecOwner() {
        return secOwner;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    /**
     * Replaces the map reference; passing null makes getExt return null.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }
}
