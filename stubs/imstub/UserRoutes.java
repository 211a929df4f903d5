// Stand-in for the IM server's user endpoints.
package imstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserRoutes {
    public static void register(ImServer server, ServerData data) {
        // the profile of userId
        server.route("/v1/user/info", (user, body) -> {
            ImServer.User u = server.users.get(body.get("userId").getAsLong());
            if (u == null) {
                return ImServer.fail(ImServer.NOT_FOUND, 0, "no such user");
            }
            return ImServer.ok(u.toJson());
        });
        // blocks (block true) or unblocks userIds in the inbox; answers the ids that changed
        server.route("/v1/user/block", (user, body) -> {
            Map<Long, Long> list = data.blockList(body.get("inbox").getAsInt(), user.uid);
            boolean block = body.get("block").getAsBoolean();
            JsonArray changed = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("userIds")) {
                long uid = e.getAsLong();
                if (block ? list.putIfAbsent(uid, System.currentTimeMillis()) == null : list.remove(uid) != null) {
                    changed.add(uid);
                }
            }
            JsonObject result = new JsonObject();
            result.add("userIds", changed);
            return ImServer.ok(result);
        });
        // whether the user blocked userId in the inbox
        server.route("/v1/user/block_status", (user, body) -> {
            JsonObject result = new JsonObject();
            result.addProperty("blocked", data.blockList(body.get("inbox").getAsInt(), user.uid)
                    .containsKey(body.get("userId").getAsLong()));
            return ImServer.ok(result);
        });
        // the user's block list in the inbox, paged: the cursor is the count of entries already given
        server.route("/v1/user/block_list", (user, body) -> {
            List<Map.Entry<Long, Long>> entries = new ArrayList<>(
                    data.blockList(body.get("inbox").getAsInt(), user.uid).entrySet());
            int from = Math.min(body.get("cursor").getAsInt(), entries.size());
            int to = Math.min(from + body.get("limit").getAsInt(), entries.size());
            JsonArray users = new JsonArray();
            for (Map.Entry<Long, Long> entry : entries.subList(from, to)) {
                JsonObject o = new JsonObject();
                o.addProperty("userId", entry.getKey());
                o.addProperty("createTime", entry.getValue());
                users.add(o);
            }
            JsonObject result = new JsonObject();
            result.add("users", users);
            result.addProperty("nextCursor", to);
            result.addProperty("hasMore", to < entries.size());
            return ImServer.ok(result);
        });
    }
}
