package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local message store: each conversation's messages, oldest first; a message not on the
 * server (index 0) keeps the place where it was stored. Messages this user deleted stay out.
 */
public class MessageDao {
    /**
     * No locking here: every access must come from one thread or be guarded by the caller.
     */
    private static final Map<String, List<LocalMessage>> messages = new HashMap<>();
    /**
     * Uuids the user deleted. save refuses them until clear() empties the set;
     * clear(conversationId) keeps them.
     */
    private static final Set<String> deleted = new HashSet<>();

    public static LocalMessage findByUuid(String uuid) {
        for (List<LocalMessage> list : messages.values()) {
            for (LocalMessage message : list) {
                // Scans every conversation, so the cost grows with all stored messages.
                if (message.getUuid().equals(uuid)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * The live list of the conversation, never null.
     */
    public static List<LocalMessage> list(String conversationId) {
        List<LocalMessage> list = messages.get(conversationId);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(conversationId, list);
        }
        return list;
    }

    /**
     * Stores the message or copies it over the stored one of the same uuid; true when it is new.
     * A new one not on the server takes the order index of the last stored message and stays after
     * it; a deleted one is not stored.
     */
    public static boolean save(LocalMessage message) {
        // Checked first, so an answer that arrives after delete does not store the message again.
        if (deleted.contains(message.getUuid())) {
            return false;
        }
        List<LocalMessage> list = list(message.getConversationId());
        LocalMessage old = null;
        for (LocalMessage m : list) {
            if (m.getUuid().equals(message.getUuid())) {
                old = m;
                break;
            }
        }
        // A different object with the same uuid is replaced. The same object stays where it is.
        if (old != null && old != message) {
            list.remove(old);
        }
        // Re-saving an object that is already stored changes neither its place nor the list.
        if (old != message) {
            int at = list.size();
            if (message.getIndex() > 0) {
                // Walks back past higher order indexes, and past local messages (index 0) with an
                // equal one. With orders 3, 5, 5 (local), 7, a new server message of order 5 lands
                // after the first 5, before the local 5.
                while (at > 0 && (list.get(at - 1).getOrderIndex() > message.getOrderIndex()
                        || list.get(at - 1).getIndex() == 0 && list.get(at - 1).getOrderIndex() == message.getOrderIndex())) {
                    at--;
                }
            } else if (old == null) {
                // It takes the last order index: after orders 3, 5 it gets 5, and in an empty list
                // it gets 0.
                message.setOrderIndex(at == 0 ? 0 : list.get(at - 1).getOrderIndex());
            }
            list.add(at, message);
        }
        // True only when no message with this uuid was stored before; a replace returns false.
        return old == null;
    }

    public static void remove(LocalMessage message) {
        // LocalMessage keeps identity equals, so only this very object is removed, not a copy with
        // the same uuid.
        list(message.getConversationId()).remove(message);
    }

    /**
     * Removed for good: marked deleted, and a later answer does not store it again.
     */
    public static void delete(LocalMessage message) {
        // The uuid set, not the flag, keeps save from storing a new object with this uuid.
        message.setDeleted(1);
        deleted.add(message.getUuid());
        remove(message);
    }

    public static void clear(String conversationId) {
        // Keeps the deleted uuids, unlike clear().
        messages.remove(conversationId);
    }

    public static void clear() {
        messages.clear();
        deleted.clear();
    }

    /**
     * A message of a server answer with its sender's profile; selfUid marks the user's own
     * messages as sent, others received.
     */
    public static LocalMessage fromJson(JsonObject o, long selfUid, long readIndex) {
        LocalMessage message = new LocalMessage();
        // uuid, msgId, index, conversationId, shortId, conversationType, sender, msgType and
        // createdAt must be present. secSender and content may be missing or null.
        message.setUuid(o.get("uuid").getAsString());
        message.setMsgId(o.get("msgId").getAsLong());
        message.setIndex(o.get("index").getAsLong());
        // Starts equal to the server index, so server messages sort by index.
        message.setOrderIndex(o.get("index").getAsLong());
        message.setConversationId(o.get("conversationId").getAsString());
        message.setConversationShortId(o.get("shortId").getAsLong());
        message.setConversationType(o.get("conversationType").getAsInt());
        message.setSender(o.get("sender").getAsLong());
        message.setSecSender(string(o, "secSender"));
        message.setMsgType(o.get("msgType").getAsInt());
        message.setContent(string(o, "content"));
        message.setCreatedAt(o.get("createdAt").getAsLong());
        // A missing or null ext gives null from Gson, which is replaced by an empty map.
        Map<String, String> ext = JsonHelper.gson.fromJson(o.get("ext"), new TypeToken<Map<String, String>>() {
        }.getType());
        message.setExt(ext == null ? new HashMap<>() : ext);
        // Own messages count as sent; others are NORMAL.
        message.setMsgStatus(message.getSender() == selfUid ? IMConstants.MsgSendStatus.SUCCESS
                : IMConstants.MsgSendStatus.NORMAL);
        // For example, with readIndex 10, index 10 is read and 11 unread. Long.MAX_VALUE marks
        // every message read.
        message.setReadStatus(message.getSender() == selfUid || message.getIndex() <= readIndex ? 1 : 0);
        if (o.has("attachments")) {
            List<Attachment> attachments = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("attachments")) {
                attachments.add(JsonHelper.gson.fromJson(e, Attachment.class));
            }
            message.setAttachments(attachments);
        }
        if (o.has("senderInfo")) {
            JsonObject info = o.getAsJsonObject("senderInfo");
            message.setSenderInfo(new BasicUserInfo(string(info, "avatar"), string(info, "nickname"),
                    string(info, "signature")));
        }
        return message;
    }

    /**
     * The message as a send request carries it.
     */
    public static JsonObject toJson(LocalMessage message) {
        JsonObject o = new JsonObject();
        // Carries no sender, msg id or index; markSent takes msgId, index and createdAt from the
        // answer.
        o.addProperty("uuid", message.getUuid());
        o.addProperty("conversationId", message.getConversationId());
        o.addProperty("shortId", message.getConversationShortId());
        o.addProperty("conversationType", message.getConversationType());
        o.addProperty("secSender", message.getSecSender());
        o.addProperty("msgType", message.getMsgType());
        o.addProperty("content", message.getContent());
        // ext is always sent, perhaps as an empty object; attachments only when the list is not
        // null.
        o.add("ext", JsonHelper.gson.toJsonTree(message.getExt()));
        if (message.getAttachments() != null) {
            JsonArray attachments = new JsonArray();
            for (Attachment attachment : message.getAttachments()) {
                attachments.add(JsonHelper.gson.toJsonTree(attachment));
            }
            o.add("attachments", attachments);
        }
        return o;
    }

    /**
     * A send the server took: its msg id, index and time; an earlier failure's check code goes.
     */
    public static void markSent(LocalMessage message, JsonObject data) {
        // Clears an earlier failure's check code and message, while s:log_id stays.
        message.getLocalExt().remove("s:send_response_check_code");
        message.getLocalExt().remove("s:send_response_extra_msg");
        message.setMsgId(data.get("msgId").getAsLong());
        message.setIndex(data.get("index").getAsLong());
        // The order index follows the new server index.
        message.setOrderIndex(data.get("index").getAsLong());
        message.setCreatedAt(data.get("createdAt").getAsLong());
        message.setMsgStatus(IMConstants.MsgSendStatus.SUCCESS);
    }

    /**
     * A send the server refused: the check code, message and log id go into the local ext.
     */
    public static void markFailed(LocalMessage message, IMError error) {
        Map<String, String> localExt = new HashMap<>();
        localExt.put("s:send_response_check_code", String.valueOf(error.getCheckCode()));
        localExt.put("s:send_response_extra_msg", error.getCheckMsg());
        // May be null, since IMError gets a log id only through setLogId.
        localExt.put("s:log_id", error.getLogId());
        message.putLocalExt(localExt);
        message.setMsgStatus(IMConstants.MsgSendStatus.FAIL);
    }

    static String string(JsonObject o, String key) {
        // Null for a missing key or a JSON null; otherwise the value as a string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
