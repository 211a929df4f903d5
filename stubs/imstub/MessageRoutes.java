// Stand-in for the IM server's message endpoints: send, recall and uploads.
package imstub;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MessageRoutes {
    static final int ONE_TO_ONE = 1;

    /** Uploaded files by URL, and their content types (ImServer's /upload/ context stores and serves them). */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static final Map<String, String> fileTypes = new ConcurrentHashMap<>();

    public static void register(ImServer server, ServerData data) {
        // a member's message: the next msg id and index; refused across a block in a one-to-one conversation
        server.route("/v1/message/send", (user, body) -> {
            ServerData.Conversation c = data.conversation(body.get("conversationId").getAsString());
            if (c == null) {
                return ImServer.fail(ImServer.NOT_FOUND, 0, "no such conversation");
            }
            if (!data.isMember(c, user.uid)) {
                return ImServer.fail(ImServer.FORBIDDEN, 0, "not a member");
            }
            if (c.type == ONE_TO_ONE) {
                for (long other : c.members.keySet()) {
                    long check = other == user.uid ? 0 : data.blockCheck(c.inbox, user.uid, other);
                    if (check != 0) {
                        return ImServer.fail(ImServer.BLOCKED, check, "blocked");
                    }
                }
            }
            ServerData.Message m = ImServer.GSON.fromJson(body.get("message"), ServerData.Message.class);
            m.msgId = data.nextMsgId++;
            m.index = c.messages.isEmpty() ? 1 : c.messages.get(c.messages.size() - 1).index + 1;
            m.conversationId = c.id;
            m.shortId = c.shortId;
            m.conversationType = c.type;
            m.sender = user.uid;
            m.createdAt = System.currentTimeMillis();
            c.messages.add(m);
            pushOthers(server, c, user.uid);
            JsonObject answer = new JsonObject();
            answer.addProperty("msgId", m.msgId);
            answer.addProperty("index", m.index);
            answer.addProperty("createdAt", m.createdAt);
            return ImServer.ok(answer);
        });
        // the sender's own message: recall keys in its ext, seen by the other members
        server.route("/v1/message/recall", (user, body) -> {
            ServerData.Conversation c = data.conversation(body.get("conversationId").getAsString());
            if (!data.isMember(c, user.uid)) {
                return ImServer.fail(ImServer.FORBIDDEN, 0, "not a member");
            }
            for (ServerData.Message m : c.messages) {
                if (m.uuid.equals(body.get("uuid").getAsString())) {
                    if (m.sender != user.uid) {
                        return ImServer.fail(ImServer.FORBIDDEN, 0, "not the sender");
                    }
                    m.ext.put("s:is_recalled", "true");
                    m.ext.put("s:recall_uid", String.valueOf(user.uid));
                    m.ext.put("s:recall_role", String.valueOf(c.members.get(user.uid).role));
                    pushOthers(server, c, user.uid);
                    return ImServer.ok(data.toJson(m));
                }
            }
            return ImServer.fail(ImServer.NOT_FOUND, 0, "no such message");
        });
        // where the client posts the bytes of the message's attachments: URL/index
        server.route("/v1/upload/url", (user, body) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("uploadUrl", server.httpHost() + "/upload/" + UUID.randomUUID());
            return ImServer.ok(answer);
        });
    }

    private static void pushOthers(ImServer server, ServerData.Conversation c, long self) {
        JsonObject frame = new JsonObject();
        frame.addProperty("push", "message");
        frame.addProperty("inbox", c.inbox);
        frame.addProperty("conversationId", c.id);
        for (long uid : c.members.keySet()) {
            if (uid != self) {
                server.push(uid, frame);
            }
        }
    }
}
