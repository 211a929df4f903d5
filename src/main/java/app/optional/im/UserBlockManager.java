/*
 * Wraps the IM server's user endpoints: profile lookups and this user's block lists per inbox.
 * Each method builds a parameter map and hands it to the IMCoreClient singleton's request,
 * together with the caller's ResultCallback2 and a parser. The parser turns the JSON data object
 * into the typed result. Blocking and unblocking share one request that differs only in the block
 * flag.
 */
package app.optional.im;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profiles of the server's users, and this user's block lists per inbox.
 */
public class UserBlockManager {
    public static void fetchUserInfo(long uid, ResultCallback2<UserInfoEntity> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", uid);
        IMCoreClient.getInstance().request("/v1/user/info", params, callback, UserBlockManager::toUserInfo);
    }

    // profiles are the same in every inbox
    public static void fetchUserInfoInInbox(int inboxType, long uid, ResultCallback2<UserInfoEntity> callback) {
        // The inbox type is dropped here, so the request is exactly the one fetchUserInfo sends.
        fetchUserInfo(uid, callback);
    }

    public static void blockUsers(int inboxType, List<Long> uids, ResultCallback2<List<Long>> callback) {
        modifyBlockList(inboxType, uids, true, callback);
    }

    public static void unblockUsers(int inboxType, List<Long> uids, ResultCallback2<List<Long>> callback) {
        modifyBlockList(inboxType, uids, false, callback);
    }

    /**
     * Whether this user blocked uid.
     */
    public static void fetchBlockStatus(int inboxType, long uid, ResultCallback2<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("userId", uid);
        // The parser reads the boolean "blocked" field of the data object; if the field is
        // missing, the parser throws, because Gson's get returns null.
        IMCoreClient.getInstance().request("/v1/user/block_status", params, callback,
                data -> data.get("blocked").getAsBoolean());
    }

    public static void fetchBlockList(int inboxType, long cursor, int limit, ResultCallback2<BlockListPage> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        params.put("cursor", cursor);
        params.put("limit", limit);
        // Gson turns each element of the "users" array into a BlockUserData. The parser copies
        // hasMore and nextCursor so the caller can fetch the next page by passing nextCursor back
        // as cursor.
        IMCoreClient.getInstance().request("/v1/user/block_list", params, callback, data -> {
            BlockListPage page = new BlockListPage();
            for (JsonElement e : data.getAsJsonArray("users")) {
                page.userList.add(JsonHelper.gson.fromJson(e, BlockUserData.class));
            }
            page.hasMore = data.get("hasMore").getAsBoolean();
            page.nextCursor = data.get("nextCursor").getAsLong();
            return page;
        });
    }

    /**
     * Answers the ids whose block state changed.
     */
    private static void modifyBlockList(int inboxType, List<Long> uids, boolean block,
            ResultCallback2<List<Long>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inboxType);
        // The whole id list goes in one request. The parser returns the server's "userIds" array
        // as Longs, not the list that was sent.
        params.put("userIds", uids);
        params.put("block", block);
        IMCoreClient.getInstance().request("/v1/user/block", params, callback, data -> {
            List<Long> changed = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("userIds")) {
                changed.add(e.getAsLong());
            }
            return changed;
        });
    }

    /**
     * nickname, avatar and signature are read through MessageDao.string. userId is read directly,
     * so the parse fails if the server leaves it out.
     */
    private static UserInfoEntity toUserInfo(JsonObject data) {
        return new UserInfoEntity(data.get("userId").getAsLong(), MessageDao.string(data, "nickname"),
                MessageDao.string(data, "avatar"), MessageDao.string(data, "signature"));
    }
}
