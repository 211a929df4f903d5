/*
 * Each public conversation operation builds a parameter map and passes it, with a Then step, to
 * change, which sends it through IMCoreClient.request. On success the answered JSON goes to
 * ConversationManager.apply, then the Then step reads the local store, fires listener events and
 * produces the value for the caller's onSuccess. Member operations snapshot the local member list
 * before the request and compare it with the list after the apply to find what changed.
 * deleteConversation and markConversationRead work partly or wholly without change. The only
 * shared state is the store and listener list of the ConversationManager singleton.
 */
package app.optional.im;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Conversation operations: each asks the server, applies the answer to the local store, fires the
 * listener events, then answers the caller. Update reasons: 1 profile, 4 setting, 9 membership.
 */
public class ConversationOpManager {
    private static final String TAG = "ConversationOpManager";
    /**
     * Created once at class load; all fields are static, so every caller shares this one object.
     */
    private static final ConversationOpManager INSTANCE = new ConversationOpManager();

    /** Fires the events of an applied answer; returns the caller's result. */
    interface Then<T> {
        /**
         * Runs on the main thread after the apply, so it sees the store already updated; what it
         * returns is what the caller's onSuccess receives.
         */
        T done(Conversation c);
    }

    public static ConversationOpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends params with the conversation id to path and applies the answered conversation.
     */
    static <T> void change(String path, String conversationId, Map<String, Object> params, Then<T> then,
            ResultCallback2<T> callback) {
        // Writes into the caller's map, which is why each operation passes a fresh one;
        // createConversation passes a null id, stored here as a null entry.
        params.put("conversationId", conversationId);
        IMCoreClient.getInstance().request(path, params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                // The apply happens before then, so then reads and reports the updated store; with
                // a null callback the apply and the events still happen, only the reply is
                // skipped.
                T result = then.done(ConversationManager.getInstance().apply(data, false));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(IMError error) {
                // A failure is only logged here; the local store and listeners are left untouched.
                Timber.tag(TAG).d(path + " failed: " + error.getMessage());
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * A new mutable map on each call, since change and the callers add more keys to it.
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    /**
     * Fires the update event with the given reason and returns the same conversation, so a Then
     * lambda can notify and answer in one expression.
     */
    private static Conversation updated(Conversation c, int reason) {
        ConversationManager.getInstance().notifyUpdate(c, reason);
        return c;
    }

    public void updateConversation(String conversationId, ConversationOpCallbackAdapter callback) {
        // Sends no field beyond the id; the answer refreshes the stored conversation and is
        // reported as a profile update.
        change("/v1/conversation/get", conversationId, new HashMap<>(), c -> updated(c, 1), callback);
    }

    public void setConversationName(String conversationId, String name, ConversationOpCallbackAdapter callback) {
        // Each of these setters sends a single field to the same update path; the desc, icon and
        // notice versions below differ only in the key.
        change("/v1/conversation/update", conversationId, params("name", name), c -> updated(c, 1), callback);
    }

    public void setConversationDesc(String conversationId, String desc, ConversationOpCallbackAdapter callback) {
        change("/v1/conversation/update", conversationId, params("desc", desc), c -> updated(c, 1), callback);
    }

    public void setConversationIcon(String conversationId, String icon, ConversationOpCallbackAdapter callback) {
        change("/v1/conversation/update", conversationId, params("icon", icon), c -> updated(c, 1), callback);
    }

    public void setConversationNotice(String conversationId, String notice, ConversationOpCallbackAdapter callback) {
        change("/v1/conversation/update", conversationId, params("notice", notice), c -> updated(c, 1), callback);
    }

    /**
     * An existing one-to-one of the same users, or group of the same unique id, is answered as is.
     */
    public void createConversation(CreateConversationParams params, ConversationOpCallbackAdapter callback) {
        // Every field of the params object is put into the body, null lists or maps included;
        // extras travels under the key ext.
        Map<String, Object> body = params("inbox", params.inbox);
        body.put("type", params.convType);
        body.put("ids", params.ids);
        body.put("uniqueId", params.uniqueId);
        body.put("ext", params.extras);
        // No id exists before creation, and c -> c fires no update event of its own, so listeners
        // only hear what apply itself reports.
        change("/v1/conversation/create", null, body, c -> c, callback);
    }

    public void setConversationMute(String conversationId, boolean mute, ConversationOpCallbackAdapter callback) {
        // Mute is reported with the setting reason, not the profile one.
        change("/v1/conversation/mute", conversationId, params("mute", mute), c -> updated(c, 4), callback);
    }

    /**
     * Removes the conversation locally; unless localOnly, first hides it from this user on the server.
     */
    public void deleteConversation(String conversationId, boolean localOnly, ResultCallback2<String> callback) {
        ConversationManager manager = ConversationManager.getInstance();
        // Looked up before anything changes, so the delete event can still carry the conversation
        // after it leaves the store.
        Conversation local = manager.getConversation(conversationId);
        // Only a local delete of an unknown id fails. A server delete of an id with no local copy
        // still goes out, fires no event and answers with the id.
        if (localOnly && local == null) {
            callback.onFailure(new IMError(-1017, "conversation not exist"));
            return;
        }
        // Shared by both paths: remove, then notify, then answer, so listeners and the caller
        // already see the store without the conversation.
        Runnable removeLocally = () -> {
            manager.remove(conversationId);
            if (local != null) {
                for (ConversationListener listener : manager.listeners) {
                    listener.onDeleteConversation(local);
                }
            }
            callback.onSuccess(conversationId);
        };
        if (localOnly) {
            removeLocally.run();
            return;
        }
        // Calls request directly rather than change, as nothing in the answer is applied; on
        // failure the local copy stays in place.
        IMCoreClient.getInstance().request("/v1/conversation/delete", params("conversationId", conversationId),
                new ResultCallback2<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        removeLocally.run();
                    }

                    @Override
                    public void onFailure(IMError error) {
                        callback.onFailure(error);
                    }
                });
    }

    public void addMembers(String conversationId, List<Long> uids, Map<String, String> extra,
            ResultCallback2<List<LocalMember>> callback) {
        // Snapshot taken before sending; the Then step compares it with the list read after the
        // apply.
        List<LocalMember> before = ConversationManager.getInstance().getMembers(conversationId);
        Map<String, Object> params = params("uids", uids);
        params.put("ext", extra);
        change("/v1/conversation/members/add", conversationId, params, c -> {
            // New members are those in the after list whose uid the snapshot lacks: before uids
            // 1,2 and after 1,2,3 give a list holding only member 3. The listeners hear of them
            // before the general membership update.
            List<LocalMember> added = diff(ConversationManager.getInstance().getMembers(conversationId), before);
            for (ConversationListener listener : ConversationManager.getInstance().listeners) {
                listener.onAddMembers(added);
            }
            updated(c, 9);
            return added;
        }, callback);
    }

    public void removeMembers(String conversationId, List<Long> uids, Map<String, String> extra,
            ResultCallback2<List<LocalMember>> callback) {
        List<LocalMember> before = ConversationManager.getInstance().getMembers(conversationId);
        Map<String, Object> params = params("uids", uids);
        params.put("ext", extra);
        change("/v1/conversation/members/remove", conversationId, params, c -> {
            // Diff in the other direction: before 1,2,3 and after 1 give members 2 and 3, taken
            // from the snapshot because they are no longer stored.
            List<LocalMember> removed = diff(before, ConversationManager.getInstance().getMembers(conversationId));
            for (ConversationListener listener : ConversationManager.getInstance().listeners) {
                listener.onRemoveMembers(removed);
            }
            updated(c, 9);
            return removed;
        }, callback);
    }

    /**
     * The members of a whose uid is not in b.
     */
    private static List<LocalMember> diff(List<LocalMember> a, List<LocalMember> b) {
        List<LocalMember> result = new ArrayList<>();
        outer:
        for (LocalMember m : a) {
            for (LocalMember other : b) {
                if (other.getUid() == m.getUid()) {
                    // Moves on to the next member of a at the first match, so each member of a is
                    // added at most once.
                    continue outer;
                }
            }
            result.add(m);
        }
        return result;
    }

    /**
     * The conversation leaves the local list too, as it leaves this user's list on the server.
     */
    public void leaveConversation(String conversationId, ResultCallback2<String> callback) {
        change("/v1/conversation/leave", conversationId, new HashMap<>(), c -> {
            // Removed before the leave event, so listeners see the store without it, while the
            // event still carries the applied conversation object.
            ConversationManager.getInstance().remove(conversationId);
            for (ConversationListener listener : ConversationManager.getInstance().listeners) {
                listener.onLeaveConversation(c);
            }
            return conversationId;
        }, callback);
    }

    /**
     * Owner only; applying the answer fires onDissolveConversation.
     */
    public void dissolveConversation(String conversationId, boolean dissolve, ResultCallback2<String> callback) {
        // The Then step fires nothing itself and answers with the id.
        change("/v1/conversation/dissolve", conversationId, new HashMap<>(), c -> conversationId, callback);
    }

    public void setMemberRole(String conversationId, long uid, int role, Map<String, String> extra,
            ResultCallback2<LocalMember> callback) {
        // Role and alias changes share one update path, told apart by which field accompanies
        // member.
        Map<String, Object> params = params("member", uid);
        params.put("role", role);
        change("/v1/conversation/members/update", conversationId, params, c -> updatedMember(conversationId, uid),
                callback);
    }

    public void setMemberName(String conversationId, long uid, String name, Map<String, String> extra,
            ResultCallback2<LocalMember> callback) {
        Map<String, Object> params = params("member", uid);
        params.put("alias", name);
        change("/v1/conversation/members/update", conversationId, params, c -> updatedMember(conversationId, uid),
                callback);
    }

    /**
     * Reads the store after the apply and collects every stored member with that uid. Listeners
     * are told even when the list is empty, and the caller gets the first match or null.
     */
    private static LocalMember updatedMember(String conversationId, long uid) {
        List<LocalMember> changed = new ArrayList<>();
        for (LocalMember m : ConversationManager.getInstance().getMembers(conversationId)) {
            if (m.getUid() == uid) {
                changed.add(m);
            }
        }
        for (ConversationListener listener : ConversationManager.getInstance().listeners) {
            listener.onUpdateMembers(changed);
        }
        return changed.isEmpty() ? null : changed.get(0);
    }

    public void markConversationRead(String conversationId) {
        // Local only: no request is sent.
        ConversationManager.getInstance().markRead(conversationId);
    }
}
