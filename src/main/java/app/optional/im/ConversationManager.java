package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The local conversation list and members, filled from the server and kept current from answers
 * and pushes; every change reaches the ConversationListeners.
 */
public class ConversationManager {
    private static final String TAG = "ConversationManager";
    private static final ConversationManager INSTANCE = new ConversationManager();

    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, List<LocalMember>> members = new HashMap<>();
    /**
     * Copy-on-write lets a listener add or remove listeners while a notification loop runs.
     */
    final List<ConversationListener> listeners = new CopyOnWriteArrayList<>();

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    public void addListener(ConversationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    public Conversation getConversation(String conversationId) {
        return conversationId == null ? null : conversations.get(conversationId);
    }

    public List<Conversation> getConversationsList() {
        // A copy, so callers may sort or trim it without touching the stored order.
        return new ArrayList<>(conversations.values());
    }

    /**
     * Newest activity first: the later of the update time and the last message's time.
     */
    public List<Conversation> getNewestConversations() {
        List<Conversation> list = getConversationsList();
        // b is compared before a, so the result is descending.
        Collections.sort(list, (a, b) -> Long.compare(activity(b), activity(a)));
        return list;
    }

    /**
     * Example: update time 100, last message created at 250, draft at 300 gives 300. No last
     * message counts as 0.
     */
    private static long activity(Conversation c) {
        long last = c.getLastMessage() == null ? 0 : c.getLastMessage().getCreatedAt();
        return Math.max(Math.max(c.getUpdatedTime(), last), c.getDraftTime());
    }

    /**
     * The members of a conversation, never null.
     */
    public List<LocalMember> getMembers(String conversationId) {
        List<LocalMember> list = members.get(conversationId);
        // The empty list for an unknown id is not stored, so adding to it changes nothing.
        return list == null ? new ArrayList<>() : list;
    }

    public void syncConversations() {
        int[] inboxes = IMCoreClient.getInstance().getConfig().inboxes;
        // A null inbox list syncs only inbox 0.
        for (int inbox : inboxes == null ? new int[]{0} : inboxes) {
            syncInbox(inbox, false, null);
        }
    }

    /**
     * Pulls the inbox's conversations with their members and messages; cb gets the numbers of
     * conversations and messages. Members loaded new or changed go to onLoadMember; after a push,
     * new messages go to MessageModel.onReceived. A member conversation missing from the answer
     * loses this user (an update of reason 9).
     */
    public void syncInbox(int inbox, boolean fromPush, ResultCallback2<int[]> cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("inbox", inbox);
        // only those known when asked: one made or joined since is not in the answer yet
        List<Conversation> asked = getConversationsList();
        IMCoreClient.getInstance().request("/v1/conversation/list", params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                Map<String, Conversation> result = new LinkedHashMap<>();
                int messageCount = 0;
                for (JsonElement e : data.getAsJsonArray("conversations")) {
                    JsonObject o = e.getAsJsonObject();
                    // Messages are counted from the raw answer, including ones already stored or
                    // sent by this user.
                    messageCount += o.getAsJsonArray("messages").size();
                    String id = o.get("conversationId").getAsString();
                    // Members are compared as serialized JSON before and after apply. A
                    // conversation new to this user starts from "[]", so any members trigger
                    // onLoadMember.
                    String before = JsonHelper.gson.toJson(getMembers(id));
                    Conversation c = apply(o, fromPush);
                    result.put(id, c);
                    if (!before.equals(JsonHelper.gson.toJson(getMembers(id)))) {
                        for (ConversationListener listener : listeners) {
                            listener.onLoadMember(id, getMembers(id));
                        }
                    }
                }
                // one of the inbox that the answer lacks no longer has this user as a member
                long self = IMCoreClient.getInstance().getCallback().getUserId();
                for (Conversation c : getConversationsList()) {
                    // contains compares Conversation objects. apply updates the stored object in
                    // place, so a known conversation stays the same instance.
                    if (asked.contains(c) && c.getInboxType() == inbox && c.isMember() && !result.containsKey(c.getConversationId())) {
                        c.setMember(false);
                        c.setMember((LocalMember) null);
                        getMembers(c.getConversationId()).removeIf(m -> m.getUid() == self);
                        c.getMemberIds().remove(Long.valueOf(self));
                        // The count follows the member list after this user is removed.
                        c.setMemberCount(getMembers(c.getConversationId()).size());
                        notifyUpdate(c, 9);
                    }
                }
                // Listeners get the reason-9 updates before the query result.
                for (ConversationListener listener : listeners) {
                    listener.onQueryConversation(result);
                }
                if (cb != null) {
                    // Example: three conversations with 2, 0 and 5 messages give {3, 7}.
                    cb.onSuccess(new int[]{result.size(), messageCount});
                }
            }

            @Override
            public void onFailure(IMError error) {
                // On failure nothing local changes and listeners are not told.
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        });
    }

    /**
     * Stores a conversation of a server answer with its members and messages; a new one is
     * announced by onCreateConversation, a newly dissolved one by onDissolveConversation, new
     * messages by an update of reason 2, another change after a push by an update of reason 1.
     */
    Conversation apply(JsonObject o, boolean fromPush) {
        String id = o.get("conversationId").getAsString();
        long self = IMCoreClient.getInstance().getCallback().getUserId();
        Conversation c = conversations.get(id);
        boolean created = c == null;
        if (created) {
            c = new Conversation();
            conversations.put(id, c);
        }
        boolean wasDissolved = c.isDissolved();
        // A new conversation compares against version 0, but its creation notice wins over any
        // version change.
        long oldVersion = created ? 0 : c.getCoreInfo().getVersion();
        c.setConversationId(id);
        c.setConversationShortId(o.get("shortId").getAsLong());
        c.setConversationType(o.get("type").getAsInt());
        c.setInboxType(o.get("inbox").getAsInt());
        c.setUpdatedTime(o.get("updatedTime").getAsLong());
        // a read index only grows: an answer may predate this user's markRead
        c.setReadIndex(Math.max(c.getReadIndex(), o.get("readIndex").getAsLong()));
        c.setMinIndex(o.get("minIndex").getAsLong());
        c.setDissolved(o.get("dissolved").getAsBoolean());
        c.setMember(o.get("isMember").getAsBoolean());
        // A missing "ext" parses to null.
        Map<String, String> ext = JsonHelper.gson.fromJson(o.get("ext"), new TypeToken<Map<String, String>>() {
        }.getType());
        ConversationCoreInfo core = new ConversationCoreInfo();
        core.setConversationId(id);
        core.setVersion(o.get("version").getAsLong());
        core.setName(MessageDao.string(o, "name"));
        core.setDesc(MessageDao.string(o, "desc"));
        core.setIcon(MessageDao.string(o, "icon"));
        core.setNotice(MessageDao.string(o, "notice"));
        core.setOwner(o.get("owner").getAsLong());
        core.setExt(ext);
        c.setCoreInfo(core);
        ConversationSettingInfo setting = new ConversationSettingInfo();
        setting.setConversationId(id);
        // The setting shares the core info's version.
        setting.setVersion(o.get("version").getAsLong());
        setting.setMute(o.get("mute").getAsBoolean());
        c.setSettingInfo(setting);

        List<LocalMember> list = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Cleared first, so if this user is no longer in the member list the entry goes.
        c.setMember((LocalMember) null);
        for (JsonElement e : o.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            LocalMember member = new LocalMember();
            member.setUid(m.get("uid").getAsLong());
            member.setRole(m.get("role").getAsInt());
            member.setAlias(MessageDao.string(m, "alias"));
            member.setSortOrder(m.get("sortOrder").getAsLong());
            member.setConversationId(id);
            member.setConversationType(c.getConversationType());
            list.add(member);
            ids.add(member.getUid());
            if (member.getUid() == self) {
                c.setMember(member);
            }
        }
        // The member list is replaced as a whole, never merged.
        members.put(id, list);
        c.setMemberIds(ids);
        c.setMemberCount(list.size());
        c.setSingleChatMembers(c.getConversationType() == IMConstants.ConversationType.ONE_TO_ONE_CHAT ? list : null);

        List<LocalMessage> received = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("messages")) {
            // The read index passed here has already been raised by the max above.
            LocalMessage message = MessageDao.fromJson(e.getAsJsonObject(), self, c.getReadIndex());
            LocalMessage old = MessageDao.findByUuid(message.getUuid());
            if (old != null) {
                // The local ext of a stored message survives a re-fetch of the same uuid.
                message.setLocalExt(old.getLocalExt());
            }
            // Only messages that save reports true for, and that other users sent, count as
            // received.
            if (MessageDao.save(message) && message.getSender() != self) {
                received.add(message);
            }
        }
        // The summary is rebuilt before any notice, so listeners see current counts.
        refreshSummary(c);
        // At most one of these notices fires, in this order: created, dissolved, new messages,
        // version change on a push.
        if (created) {
            for (ConversationListener listener : listeners) {
                listener.onCreateConversation(c);
            }
        } else if (!wasDissolved && c.isDissolved()) {
            for (ConversationListener listener : listeners) {
                listener.onDissolveConversation(c);
            }
        } else if (!received.isEmpty()) {
            notifyUpdate(c, 2);
        } else if (fromPush && core.getVersion() != oldVersion) {
            notifyUpdate(c, 1);
        }
        // Independent of the notice above: after a push even a new conversation hands its messages
        // to onReceived.
        if (fromPush && !received.isEmpty()) {
            MessageModel.onReceived(id, received);
        }
        return c;
    }

    /**
     * Sets the last message, its index, the unread count, the unread mentions of this user (newest
     * first) and whether older messages wait, from the stored messages.
     */
    void refreshSummary(Conversation c) {
        List<LocalMessage> list = MessageDao.list(c.getConversationId());
        LocalMessage last = null;
        long unread = 0;
        long self = IMCoreClient.getInstance().getCallback().getUserId();
        List<LocalMessage> mentions = new ArrayList<>();
        for (LocalMessage message : list) {
            // Unread means above the read index and not sent by this user.
            if (message.getIndex() > c.getReadIndex() && message.getSender() != self) {
                unread++;
                String mentioned = message.getExtValue(IMMessage.EXT_KEY_MENTIONED_USERS);
                // The mention list is split on commas and matched exactly, so user 12 does not
                // match "123".
                if (mentioned != null && Arrays.asList(mentioned.split(",")).contains(String.valueOf(self))) {
                    // Inserted at the front, so mentions come out in reverse of MessageDao.list
                    // order.
                    mentions.add(0, message);
                }
            }
            // Highest index wins, and a later message wins a tie. Index 0 always takes over when
            // reached. Example: indices 5, 0, 3 end with 3, because 3 >= 0.
            if (last == null || message.getIndex() >= last.getIndex() || message.getIndex() == 0) {
                last = message;
            }
        }
        c.setLastMessage(last);
        // No stored messages gives a null last message with index 0.
        c.setLastMessageIndex(last == null ? 0 : last.getIndex());
        c.setLastMessageOrderIndex(last == null ? 0 : last.getOrderIndex());
        c.setUnreadCount(unread);
        c.setUnreadSelfMentionedMessages(mentions);
        c.setHasMore(MessageModel.hasMore(c.getConversationId()));
    }

    void notifyUpdate(Conversation c, int reason) {
        for (ConversationListener listener : listeners) {
            listener.onUpdateConversation(c, reason);
        }
    }

    void remove(String conversationId) {
        // Unlike clear(), this also deletes the stored messages.
        conversations.remove(conversationId);
        members.remove(conversationId);
        MessageDao.clear(conversationId);
    }

    /**
     * Stored messages are left in MessageDao.
     */
    void clear() {
        conversations.clear();
        members.clear();
    }

    /**
     * Read up to the highest server index stored: unread 0 and no unread mentions at once (an
     * update of reason 3), then the server.
     */
    public void markRead(String conversationId) {
        Conversation c = getConversation(conversationId);
        if (c == null) {
            return;
        }
        // Starts from the current index, so marking read never lowers it.
        long readIndex = c.getReadIndex();
        for (LocalMessage message : MessageDao.list(conversationId)) {
            // Every stored message is marked read, this user's own included.
            message.setReadStatus(1);
            readIndex = Math.max(readIndex, message.getIndex());
        }
        c.setReadIndex(readIndex);
        // Refreshed before notifying, so listeners see unread 0 and no mentions.
        refreshSummary(c);
        notifyUpdate(c, 3);
        Map<String, Object> params = new HashMap<>();
        params.put("conversationId", conversationId);
        // Local state is updated first. A server failure is only logged and nothing is rolled
        // back.
        params.put("readIndex", c.getReadIndex());
        IMCoreClient.getInstance().request("/v1/conversation/read", params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
            }

            @Override
            public void onFailure(IMError error) {
                Timber.tag(TAG).d("markRead failed: " + error.getMessage());
            }
        });
    }

    /**
     * Empties the history for this user on the server and locally; the last message goes (reason 2).
     */
    public void clearMessages(String conversationId, ResultCallback2<Boolean> callback) {
        ConversationOpManager.change("/v1/conversation/clear", conversationId, new HashMap<>(), c -> {
            // With the messages cleared, refreshSummary leaves no last message and unread 0.
            MessageDao.clear(conversationId);
            refreshSummary(c);
            notifyUpdate(c, 2);
            return true;
        }, callback);
    }
}
