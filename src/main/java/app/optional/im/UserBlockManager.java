package app.optional.im;

import java.util.List;

public class UserBlockManager {
    public static void fetchUserInfo(long uid, ResultCallback2<UserInfoEntity> callback) {
    }

    public static void fetchUserInfoInInbox(int inboxType, long uid, ResultCallback2<UserInfoEntity> callback) {
    }

    public static void blockUsers(int inboxType, List<Long> uids, ResultCallback2<List<Long>> callback) {
    }

    public static void unblockUsers(int inboxType, List<Long> uids, ResultCallback2<List<Long>> callback) {
    }

    public static void fetchBlockStatus(int inboxType, long uid, ResultCallback2<Boolean> callback) {
    }

    public static void fetchBlockList(int inboxType, long cursor, int limit, ResultCallback2<BlockListPage> callback) {
    }
}
