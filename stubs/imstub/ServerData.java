// Stand-in for the IM server's storage: everything the server stand-in keeps, in memory.
package imstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerData {
    public static class Member {
        public long uid;
        public int role;
        public String alias;
        public long sortOrder;
    }

    public static class Message {
        public long msgId;
        public long index;
        public String uuid;
        public String conversationId;
        public long shortId;
        public int conversationType;
        public long sender;
        public String secSender;
        public int msgType;
        public String content;
        public Map<String, String> ext = new HashMap<>();
        public long createdAt;
        public JsonArray attachments;
    }

    public static class Conversation {
        public String id;
        public long shortId;
        public int type;
        public int inbox;
        public long owner;
        public String name;
        public String desc;
        public String icon;
        public String notice;
        public String uniqueId;
        public Map<String, String> ext = new HashMap<>();
        public boolean dissolved;
        public long updatedTime;
        public long version;
        public final Map<Long, Member> members = new LinkedHashMap<>();
        public final Set<Long> muted = new HashSet<>();
        public final Map<Long, Long> readIndex = new HashMap<>();
        /** Per user: the index up to which the user cleared the history. */
        public final Map<Long, Long> clearedIndex = new HashMap<>();
        /** Per user who deleted it: the last index then; hidden from the user's list until a newer message. */
        public final Map<Long, Long> deletedIndex = new HashMap<>();
        public final List<Message> messages = new ArrayList<>();
    }

    public static class Channel {
        public long nextMsgId = 1;
        public final List<Message> messages = new ArrayList<>();
        /** The users who sent to or read the channel. */
        public final Set<Long> users = new HashSet<>();
    }

    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Broadcast channels per inbox and short id. */
    public final Map<Integer, Map<Long, Channel>> channels = new HashMap<>();
    /** Per inbox and user: the users they blocked, with the time of each block. */
    public final Map<Integer, Map<Long, LinkedHashMap<Long, Long>>> blocks = new HashMap<>();
    public long nextShortId = 10000;
    public long nextMsgId = 1;
    /** The server's users, whose profiles go with their messages. */
    final Map<Long, ImServer.User> users;

    public ServerData(Map<Long, ImServer.User> users) {
        this.users = users;
    }

    public LinkedHashMap<Long, Long> blockList(int inbox, long uid) {
        return blocks.computeIfAbsent(inbox, k -> new HashMap<>()).computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    public Channel channel(int inbox, long shortId) {
        return channels.computeIfAbsent(inbox, k -> new HashMap<>()).computeIfAbsent(shortId, k -> new Channel());
    }

    /** The send rule across a block: 0, or -1 sender blocked receiver, -2 receiver blocked sender, -3 both. */
    public long blockCheck(int inbox, long sender, long receiver) {
        boolean blocked = blockList(inbox, sender).containsKey(receiver);
        boolean blockedBy = blockList(inbox, receiver).containsKey(sender);
        return blocked && blockedBy ? -3 : blocked ? -1 : blockedBy ? -2 : 0;
    }

    public Conversation conversation(String id) {
        return id == null ? null : conversations.get(id);
    }

    public boolean isMember(Conversation c, long uid) {
        return c != null && !c.dissolved && c.members.containsKey(uid);
    }

    public JsonObject toJson(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", m.uid);
        o.addProperty("role", m.role);
        o.addProperty("alias", m.alias);
        o.addProperty("sortOrder", m.sortOrder);
        return o;
    }

    public JsonObject toJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", m.msgId);
        o.addProperty("index", m.index);
        o.addProperty("uuid", m.uuid);
        o.addProperty("conversationId", m.conversationId);
        o.addProperty("shortId", m.shortId);
        o.addProperty("conversationType", m.conversationType);
        o.addProperty("sender", m.sender);
        o.addProperty("secSender", m.secSender);
        o.addProperty("msgType", m.msgType);
        o.addProperty("content", m.content);
        o.add("ext", ImServer.GSON.toJsonTree(m.ext));
        o.addProperty("createdAt", m.createdAt);
        if (m.attachments != null) {
            o.add("attachments", m.attachments);
        }
        ImServer.User sender = users.get(m.sender);
        if (sender != null) {
            o.add("senderInfo", sender.toJson());
        }
        return o;
    }

    /** The conversation as the user sees it, with its members and the messages after the user's cleared index. */
    public JsonObject toJson(Conversation c, long uid) {
        JsonObject o = new JsonObject();
        o.addProperty("conversationId", c.id);
        o.addProperty("shortId", c.shortId);
        o.addProperty("type", c.type);
        o.addProperty("inbox", c.inbox);
        o.addProperty("owner", c.owner);
        o.addProperty("name", c.name);
        o.addProperty("desc", c.desc);
        o.addProperty("icon", c.icon);
        o.addProperty("notice", c.notice);
        o.add("ext", ImServer.GSON.toJsonTree(c.ext));
        o.addProperty("dissolved", c.dissolved);
        o.addProperty("isMember", c.members.containsKey(uid));
        o.addProperty("mute", c.muted.contains(uid));
        o.addProperty("readIndex", c.readIndex.getOrDefault(uid, 0L));
        o.addProperty("minIndex", c.clearedIndex.getOrDefault(uid, 0L));
        o.addProperty("updatedTime", c.updatedTime);
        o.addProperty("version", c.version);
        JsonArray members = new JsonArray();
        for (Member m : c.members.values()) {
            members.add(toJson(m));
        }
        o.add("members", members);
        JsonArray messages = new JsonArray();
        long cleared = c.clearedIndex.getOrDefault(uid, 0L);
        for (Message m : c.messages) {
            if (m.index > cleared) {
                messages.add(toJson(m));
            }
        }
        o.add("messages", messages);
        return o;
    }
}
