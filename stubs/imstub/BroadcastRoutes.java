// Stand-in for the IM server's broadcast endpoints.
package imstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BroadcastRoutes {
    public static void register(ImServer server, ServerData data) {
        // a message to the channel (inbox, message.shortId), with the channel's next msg id
        server.route("/v1/broadcast/send", (user, body) -> {
            ServerData.Message m = ImServer.GSON.fromJson(body.get("message"), ServerData.Message.class);
            ServerData.Channel channel = data.channel(body.get("inbox").getAsInt(), m.shortId);
            m.msgId = channel.nextMsgId++;
            m.index = m.msgId;
            m.conversationId = String.valueOf(m.shortId);
            m.conversationType = 4; // broadcast
            m.sender = user.uid;
            m.createdAt = System.currentTimeMillis();
            channel.messages.add(m);
            channel.users.add(user.uid);
            return ImServer.ok(data.toJson(m));
        });
        // the channel's messages after the cursor, at most limit, and the next cursor; the reader is counted
        server.route("/v1/broadcast/list", (user, body) -> {
            ServerData.Channel channel = data.channel(body.get("inbox").getAsInt(), body.get("shortId").getAsLong());
            long cursor = body.get("cursor").getAsLong();
            long limit = body.get("limit").getAsLong();
            channel.users.add(user.uid);
            JsonArray messages = new JsonArray();
            for (ServerData.Message m : channel.messages) {
                if (m.msgId > cursor && messages.size() < limit) {
                    messages.add(data.toJson(m));
                    cursor = m.msgId;
                }
            }
            JsonObject result = new JsonObject();
            result.add("messages", messages);
            result.addProperty("nextCursor", cursor);
            return ImServer.ok(result);
        });
        // each channel's count of distinct users who sent to or read it
        server.route("/v1/broadcast/user_count", (user, body) -> {
            int inbox = body.get("inbox").getAsInt();
            JsonArray counts = new JsonArray();
            for (JsonElement shortId : body.getAsJsonArray("shortIds")) {
                counts.add(data.channel(inbox, shortId.getAsLong()).users.size());
            }
            JsonObject result = new JsonObject();
            result.add("counts", counts);
            return ImServer.ok(result);
        });
    }
}
