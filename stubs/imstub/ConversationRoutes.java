// Stand-in for the IM server's conversation endpoints.
package imstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ConversationRoutes {
    public static void register(ImServer server, ServerData data) {
        // every conversation of the user in one inbox, with members and messages
        server.route("/v1/conversation/list", (user, body) -> {
            int inbox = body.has("inbox") ? body.get("inbox").getAsInt() : 0;
            JsonArray list = new JsonArray();
            for (ServerData.Conversation c : data.conversations.values()) {
                if (c.inbox == inbox && c.members.containsKey(user.uid)) {
                    list.add(data.toJson(c, user.uid));
                }
            }
            JsonObject result = new JsonObject();
            result.add("conversations", list);
            return ImServer.ok(result);
        });
    }
}
