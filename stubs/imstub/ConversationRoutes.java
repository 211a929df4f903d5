// Stand-in for the IM server's conversation endpoints.
package imstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationRoutes {
    static final int ONE_TO_ONE = 1;
    static final int NORMAL = 0;
    static final int OWNER = 1;

    /** Changes a conversation the user is a member of; answers its JSON or a refusal. */
    interface Change {
        JsonObject apply(ServerData.Conversation c, JsonObject body);
    }

    public static void register(ImServer server, ServerData data) {
        // every conversation of the user in one inbox, with members and messages; not those the user deleted
        server.route("/v1/conversation/list", (user, body) -> {
            int inbox = body.has("inbox") ? body.get("inbox").getAsInt() : 0;
            JsonArray list = new JsonArray();
            for (ServerData.Conversation c : data.conversations.values()) {
                if (c.inbox == inbox && c.members.containsKey(user.uid)
                        && c.deletedIndex.getOrDefault(user.uid, -1L) < lastIndex(c)) {
                    list.add(data.toJson(c, user.uid));
                }
            }
            JsonObject result = new JsonObject();
            result.add("conversations", list);
            return ImServer.ok(result);
        });
        // an existing one-to-one of the same two users, or group of the same unique id, else a new one
        server.route("/v1/conversation/create", (user, body) -> {
            int inbox = body.has("inbox") ? body.get("inbox").getAsInt() : 0;
            int type = body.get("type").getAsInt();
            String uniqueId = body.has("uniqueId") ? body.get("uniqueId").getAsString() : null;
            Set<Long> ids = new HashSet<>();
            ids.add(user.uid);
            if (body.has("ids")) {
                for (JsonElement e : body.getAsJsonArray("ids")) {
                    ids.add(e.getAsLong());
                }
            }
            if (type == ONE_TO_ONE && ids.size() != 2) {
                return ImServer.fail(ImServer.BAD_REQUEST, 0, "one-to-one needs two users");
            }
            for (ServerData.Conversation c : data.conversations.values()) {
                if (!c.dissolved && c.inbox == inbox && c.type == type && (type == ONE_TO_ONE
                        ? c.members.keySet().equals(ids) : uniqueId != null && uniqueId.equals(c.uniqueId))) {
                    c.deletedIndex.remove(user.uid);
                    return ImServer.ok(data.toJson(c, user.uid));
                }
            }
            ServerData.Conversation c = new ServerData.Conversation();
            c.shortId = data.nextShortId++;
            c.id = inbox + ":" + type + ":" + c.shortId;
            c.type = type;
            c.inbox = inbox;
            c.owner = user.uid;
            c.uniqueId = uniqueId;
            if (body.has("ext")) {
                for (String key : body.getAsJsonObject("ext").keySet()) {
                    c.ext.put(key, body.getAsJsonObject("ext").get(key).getAsString());
                }
            }
            c.updatedTime = System.currentTimeMillis();
            c.version = 1;
            addMember(c, user.uid, OWNER);
            for (long uid : ids) {
                addMember(c, uid, NORMAL);
            }
            data.conversations.put(c.id, c);
            pushOthers(server, c, c.members.keySet(), user.uid);
            return ImServer.ok(data.toJson(c, user.uid));
        });
        route(server, data, "/v1/conversation/get", false, (c, body) -> null);
        // name, desc, icon and notice, whichever the body has
        route(server, data, "/v1/conversation/update", true, (c, body) -> {
            c.name = body.has("name") ? body.get("name").getAsString() : c.name;
            c.desc = body.has("desc") ? body.get("desc").getAsString() : c.desc;
            c.icon = body.has("icon") ? body.get("icon").getAsString() : c.icon;
            c.notice = body.has("notice") ? body.get("notice").getAsString() : c.notice;
            return null;
        });
        route(server, data, "/v1/conversation/mute", false, (c, body) -> {
            long uid = body.get("uid").getAsLong();
            if (body.get("mute").getAsBoolean()) {
                c.muted.add(uid);
            } else {
                c.muted.remove(uid);
            }
            return null;
        });
        route(server, data, "/v1/conversation/members/add", true, (c, body) -> {
            for (long uid : uids(body)) {
                addMember(c, uid, NORMAL);
            }
            return null;
        });
        route(server, data, "/v1/conversation/members/remove", true, (c, body) -> {
            c.members.keySet().removeAll(uids(body));
            return null;
        });
        route(server, data, "/v1/conversation/members/update", true, (c, body) -> {
            ServerData.Member m = c.members.get(body.get("member").getAsLong());
            if (m == null) {
                return ImServer.fail(ImServer.NOT_FOUND, 0, "not a member");
            }
            m.role = body.has("role") ? body.get("role").getAsInt() : m.role;
            m.alias = body.has("alias") ? body.get("alias").getAsString() : m.alias;
            return null;
        });
        route(server, data, "/v1/conversation/leave", true, (c, body) -> {
            c.members.remove(body.get("uid").getAsLong());
            return null;
        });
        route(server, data, "/v1/conversation/dissolve", true, (c, body) -> {
            if (c.owner != body.get("uid").getAsLong()) {
                return ImServer.fail(ImServer.FORBIDDEN, 0, "only the owner may dissolve");
            }
            c.dissolved = true;
            return null;
        });
        // hidden from this user's list, and its history cleared, until a newer message
        route(server, data, "/v1/conversation/delete", false, (c, body) -> {
            c.deletedIndex.put(body.get("uid").getAsLong(), lastIndex(c));
            c.clearedIndex.put(body.get("uid").getAsLong(), lastIndex(c));
            return null;
        });
        route(server, data, "/v1/conversation/clear", false, (c, body) -> {
            c.clearedIndex.put(body.get("uid").getAsLong(), lastIndex(c));
            return null;
        });
        route(server, data, "/v1/conversation/read", false, (c, body) -> {
            c.readIndex.put(body.get("uid").getAsLong(), body.get("readIndex").getAsLong());
            return null;
        });
    }

    /**
     * A route on one conversation, for its members only; a shared change (what all members see)
     * bumps the version and reaches the other members, and those it removed, by push.
     */
    private static void route(ImServer server, ServerData data, String path, boolean shared, Change change) {
        server.route(path, (user, body) -> {
            ServerData.Conversation c = data.conversation(body.has("conversationId")
                    ? body.get("conversationId").getAsString() : null);
            if (c == null) {
                return ImServer.fail(ImServer.NOT_FOUND, 0, "no such conversation");
            }
            if (!data.isMember(c, user.uid) && !(path.endsWith("/delete") && c.members.containsKey(user.uid))) {
                return ImServer.fail(ImServer.FORBIDDEN, 0, "not a member");
            }
            Set<Long> before = new HashSet<>(c.members.keySet());
            JsonObject refusal = change.apply(c, body);
            if (refusal != null) {
                return refusal;
            }
            if (shared) {
                c.version++;
                c.updatedTime = System.currentTimeMillis();
                before.addAll(c.members.keySet());
                pushOthers(server, c, before, user.uid);
            }
            return ImServer.ok(data.toJson(c, user.uid));
        });
    }

    private static void addMember(ServerData.Conversation c, long uid, int role) {
        if (!c.members.containsKey(uid)) {
            ServerData.Member m = new ServerData.Member();
            m.uid = uid;
            m.role = role;
            m.sortOrder = c.members.size();
            c.members.put(uid, m);
        }
    }

    private static List<Long> uids(JsonObject body) {
        List<Long> list = new ArrayList<>();
        if (body.has("uids")) {
            for (JsonElement e : body.getAsJsonArray("uids")) {
                list.add(e.getAsLong());
            }
        }
        return list;
    }

    static long lastIndex(ServerData.Conversation c) {
        return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).index;
    }

    private static void pushOthers(ImServer server, ServerData.Conversation c, Set<Long> uids, long self) {
        for (long uid : uids) {
            if (uid != self) {
                server.push(uid, frame(c));
            }
        }
    }

    private static JsonObject frame(ServerData.Conversation c) {
        JsonObject frame = new JsonObject();
        frame.addProperty("push", "conversation");
        frame.addProperty("inbox", c.inbox);
        frame.addProperty("conversationId", c.id);
        return frame;
    }
}
