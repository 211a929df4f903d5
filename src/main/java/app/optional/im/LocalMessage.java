/*
 * A mutable message record for the local store and for sending. Builder creates outgoing messages
 * stamped with the current user, the current time and a random uuid. The initializers and setters
 * keep both extension maps non-null, so callers can read and put into them directly. Recall state
 * is kept in ext as the string true under EXT_RECALLED.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants.MsgSendStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A message in the local store. ext travels with the message; localExt stays on this device
 * (send results such as "s:send_response_check_code").
 */
public class LocalMessage {
    /** Ext key marking a recalled message (written by IMModelConverter2.putRecallExt). */
    public static final String EXT_RECALLED = "s:is_recalled";

    /**
     * Random for each built message, while Builder leaves msgId at 0, so uuid is the identity a
     * new message has from the start.
     */
    private String uuid;
    private long msgId;
    private int msgType;
    private String conversationId;
    private long conversationShortId;
    private int conversationType;
    private long sender;
    private String secSender;
    private long createdAt;
    private String content;
    private long index;
    private long orderIndex;
    private long version;
    private int svrStatus;
    private int msgStatus;
    private int readStatus;
    private long rowId;
    private List<Attachment> attachments;
    private BasicUserInfo senderInfo;
    /** 0 or 1. */
    private int deleted;
    /**
     * Both maps start empty, and the setters swap null for a new map; the never-null getters rely
     * on this.
     */
    private Map<String, String> ext = new HashMap<>();
    private Map<String, String> localExt = new HashMap<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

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

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getSecSender() {
        return secSender;
    }

    public void setSecSender(String secSender) {
        this.secSender = secSender;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public long getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(long orderIndex) {
        this.orderIndex = orderIndex;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getSvrStatus() {
        return svrStatus;
    }

    public void setSvrStatus(int svrStatus) {
        this.svrStatus = svrStatus;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public BasicUserInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(BasicUserInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public boolean isDeleted() {
        // Any non-zero value counts as deleted.
        return deleted != 0;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    /** Never null. */
    public Map<String, String> getExt() {
        return ext;
    }

    /** Keeps the given map itself; null gives an empty one. */
    public void setExt(Map<String, String> ext) {
        this.ext = ext != null ? ext : new HashMap<>();
    }

    public String getExtValue(String key) {
        // Null when the key is absent.
        return ext.get(key);
    }

    /** Never null. */
    public Map<String, String> getLocalExt() {
        return localExt;
    }

    public void setLocalExt(Map<String, String> localExt) {
        // Same null rule as setExt: the given map itself, or a new empty one.
        this.localExt = localExt != null ? localExt : new HashMap<>();
    }

    /** Adds the entries to localExt. */
    public void putLocalExt(Map<String, String> values) {
        // A null argument changes nothing; keys already present are overwritten by the new values.
        if (values != null) {
            localExt.putAll(values);
        }
    }

    public boolean isRecalled() {
        // Only the exact string true counts: a missing key, "TRUE" or "1" all give false.
        return "true".equals(getExtValue(EXT_RECALLED));
    }

    /**
     * Builds a new outgoing message from the current user, pending, in the given conversation.
     */
    public static class Builder {
        /**
         * Optional: when left null, the built message keeps a null conversation id, short id 0 and
         * type 0.
         */
        private Conversation conversation;
        /**
         * If unset, the type stays 0 and the content null.
         */
        private int msgType;
        private String content;

        public Builder setConversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        public Builder setMsgType(int msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public LocalMessage build() {
            LocalMessage message = new LocalMessage();
            // Each build gives a new uuid and timestamp, so one Builder can produce several
            // distinct messages.
            message.setUuid(UUID.randomUUID().toString());
            message.setMsgType(msgType);
            message.setContent(content);
            // The sender identity is read from IMBridge at build time, so build needs the bridge's
            // callback to be set.
            message.setSender(IMBridge.userId);
            message.setSecSender(IMBridge.getCallback().getSecUid());
            // Wall-clock milliseconds of the build, not of the send.
            message.setCreatedAt(System.currentTimeMillis());
            // Every built message starts pending.
            message.setMsgStatus(MsgSendStatus.PENDING);
            if (conversation != null) {
                message.setConversationId(conversation.getConversationId());
                // Copies the ids and type rather than keeping a reference to the Conversation.
                message.setConversationShortId(conversation.getConversationShortId());
                message.setConversationType(conversation.getConversationType());
            }
            return message;
        }
    }
}
