/*
 * Calls the server's broadcast-channel endpoints and maps each answer back onto local objects.
 * broadcastMessage sends the serialized message and applies the answer to it through
 * MessageDao.markSent or markFailed before telling the caller. fetchNewMessages reads a page after
 * a cursor and turns each returned object into a LocalMessage. fetchUserCounts asks for all
 * channels in one request and writes the counts back onto the Conversation objects it was given.
 * None of these calls saves messages into MessageDao's store.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcast channels on the server: (inbox, short id), each with its own increasing msg ids.
 */
public class MessageBroadcaster {
    public static void broadcastMessage(int inboxType, LocalMessage message, MessageSendCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("message", MessageDao.toJson(message));
        // The message reads SENDING until one of the callbacks below sets SUCCESS or FAIL.
        message.setMsgStatus(IMConstants.MsgSendStatus.SENDING);
        IMCoreClient.getInstance().request("/v1/broadcast/send", params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                // The server's msg id, index, order index and created time replace the local ones,
                // and the keys of an earlier failure are cleared.
                MessageDao.markSent(message, data);
                callback.onSuccess(message);
            }

            @Override
            public void onFailure(IMError error) {
                MessageDao.markFailed(message, error);
                callback.onFailure(error);
            }
        });
    }

    /**
     * The channel's messages after the cursor, at most limit, and the next cursor.
     */
    public static void fetchNewMessages(int inboxType, long conversationShortId, long cursor, long limit,
            ResultCallback2<MessagePage> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("shortId", conversationShortId);
        params.put("cursor", cursor);
        params.put("limit", limit);
        IMCoreClient.getInstance().request("/v1/broadcast/list", params, callback, data -> {
            // The current user id is read for each page, so fromJson marks that user's own
            // messages as sent. Because every index is at most Long.MAX_VALUE, every fetched
            // message comes out read.
            long self = IMCoreClient.getInstance().getCallback().getUserId();
            MessagePage page = new MessagePage();
            for (JsonElement e : data.getAsJsonArray("messages")) {
                // fetched counts as read
                page.messageList.add(MessageDao.fromJson(e.getAsJsonObject(), self, Long.MAX_VALUE));
            }
            // preCursor is the cursor this page was asked with. Passing nextCursor as cursor asks
            // for the page after it.
            page.preCursor = cursor;
            page.nextCursor = data.get("nextCursor").getAsLong();
            return page;
        });
    }

    /**
     * Sets each channel's member count to its number of distinct users who sent to or read it.
     */
    public static void fetchUserCounts(int inboxType, List<Conversation> conversations,
            ResultCallback2<List<Conversation>> callback) {
        JsonArray shortIds = new JsonArray();
        for (Conversation conversation : conversations) {
            shortIds.add(conversation.getConversationShortId());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("shortIds", shortIds);
        IMCoreClient.getInstance().request("/v1/broadcast/user_count", params, callback, data -> {
            JsonArray counts = data.getAsJsonArray("counts");
            // Counts match by position, in the order the short ids were sent. For example, ids [7,
            // 9] with counts [3, 5] set 7 to 3 and 9 to 5.
            for (int i = 0; i < conversations.size(); i++) {
                conversations.get(i).setMemberCount(counts.get(i).getAsInt());
            }
            // The same list comes back, with its conversations changed in place.
            return conversations;
        });
    }
}
