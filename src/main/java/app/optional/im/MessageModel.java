package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live message list of one open conversation, and the message operations on the store.
 * The list is the stored messages whose uuids were loaded, in store order (oldest first).
 */
public class MessageModel {
    private final String conversationId;
    /**
     * Copy-on-write, so an observer may add or remove observers from inside a callback without
     * breaking the loop that is notifying.
     */
    private final List<MessageObserverAdapter> observers = new CopyOnWriteArrayList<>();
    /**
     * Only a filter: getMessages shows stored messages whose uuid is here, so a uuid whose message
     * left the store simply stops showing.
     */
    private final Set<String> loaded = new HashSet<>();
    /**
     * Ordered set: held updates replay in the order first held, and an equal message held twice
     * replays once.
     */
    private final Set<LocalMessage> heldUpdates = new LinkedHashSet<>();
    private int pullLimit = IMBridge.pullLimit;
    private boolean paused;
    /**
     * One flag, so any number of list changes while paused replay as a single list change.
     */
    private boolean heldListChange;

    public MessageModel(String conversationId) {
        this.conversationId = conversationId;
    }

    public Conversation getSession() {
        return ConversationManager.getInstance().getConversation(conversationId);
    }

    public void destroy() {
        observers.clear();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // The held list change goes out before the held updates, so observers have the new list
        // before updates to its messages.
        if (heldListChange) {
            heldListChange = false;
            notifyListChange();
        }
        // Copied and cleared before replay: an observer that pauses again inside a callback adds
        // to heldUpdates, which must not be the set being iterated.
        List<LocalMessage> updates = new ArrayList<>(heldUpdates);
        heldUpdates.clear();
        for (LocalMessage message : updates) {
            notifyUpdate(message);
        }
    }

    /**
     * A new list each call.
     */
    public List<LocalMessage> getMessages() {
        List<LocalMessage> messages = new ArrayList<>();
        // Order comes from the store, not from load order.
        for (LocalMessage message : MessageDao.list(conversationId)) {
            if (loaded.contains(message.getUuid())) {
                messages.add(message);
            }
        }
        return messages;
    }

    public void setPullLimit(int pullLimit) {
        this.pullLimit = pullLimit;
    }

    public void loadOlderMessages() {
        List<LocalMessage> list = MessageDao.list(conversationId);
        int first = 0;
        // Index of the oldest loaded message, or size when none is loaded, which then loads the
        // newest pullLimit. Example: 50 stored, oldest loaded at 30, pullLimit 20, loads 10 to 29.
        while (first < list.size() && !loaded.contains(list.get(first).getUuid())) {
            first++;
        }
        load(list, Math.max(0, first - pullLimit), first);
    }

    public void loadNewerMessages() {
        List<LocalMessage> list = MessageDao.list(conversationId);
        int last = list.size() - 1;
        // Index of the newest loaded message, or -1 when none is loaded, which then loads the
        // oldest pullLimit. Example: 50 stored, newest loaded at 39, pullLimit 20, loads 40 to 49.
        while (last >= 0 && !loaded.contains(list.get(last).getUuid())) {
            last--;
        }
        load(list, last + 1, Math.min(list.size(), last + 1 + pullLimit));
    }

    private void load(List<LocalMessage> list, int from, int to) {
        for (int i = from; i < to; i++) {
            loaded.add(list.get(i).getUuid());
        }
        // hasMore is recomputed even when the range is empty.
        if (getSession() != null) {
            getSession().setHasMore(hasMore(conversationId));
        }
        // Observers hear nothing when the range is empty.
        if (from < to) {
            notifyListChange();
        }
    }

    public void addObserver(MessageObserverAdapter observer) {
        observers.add(observer);
    }

    /**
     * The newest count messages of the store; refresh() tells the observers.
     */
    public void loadInitial(int count) {
        List<LocalMessage> list = MessageDao.list(conversationId);
        // Clears the old window. A count of 0 or less loads nothing; observers hear nothing until
        // refresh().
        loaded.clear();
        for (int i = Math.max(0, list.size() - count); i < list.size(); i++) {
            loaded.add(list.get(i).getUuid());
        }
        if (getSession() != null) {
            getSession().setHasMore(hasMore(conversationId));
        }
    }

    public void refresh() {
        notifyListChange();
    }

    private void notifyListChange() {
        if (paused) {
            heldListChange = true;
            return;
        }
        // Snapshot of the registry's uuids, taken before any observer calls getIMMessages; the
        // adapter reads the list after from the registry. A null list gives an empty before.
        List<String> uuids = MessageModelRegistry.getUuids(conversationId);
        List<String> before = uuids == null ? new ArrayList<>() : new ArrayList<>(uuids);
        for (MessageObserverAdapter observer : observers) {
            observer.onListChange(conversationId, before);
        }
    }

    private void notifyUpdate(LocalMessage message) {
        if (paused) {
            heldUpdates.add(message);
            return;
        }
        for (MessageObserverAdapter observer : observers) {
            observer.onUpdate(conversationId, message);
        }
    }

    /**
     * Sends the message: status sending, then sent with the server's msg id, index and time, or
     * failed with the check code in its local ext.
     */
    public static void send(LocalMessage message, ResultCallback2<LocalMessage> callback) {
        // A null message returns without calling the callback; addLocalMessage, delete and recall
        // do the same.
        if (message == null) {
            return;
        }
        // Stored as sending before the request, so observers see the message before the server
        // answers.
        message.setMsgStatus(IMConstants.MsgSendStatus.SENDING);
        store(message);
        Map<String, Object> params = new HashMap<>();
        params.put("conversationId", message.getConversationId());
        params.put("message", MessageDao.toJson(message));
        IMCoreClient.getInstance().request("/v1/message/send", params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                MessageDao.markSent(message, data);
                // re-stored so it moves before the unsent ones
                MessageDao.remove(message);
                MessageDao.save(message);
                // An update, not a list change, even though its store position moved.
                changed(message, false);
                callback.onSuccess(message);
            }

            @Override
            public void onFailure(IMError error) {
                // markFailed stores the failure and tells observers before the caller hears.
                markFailed(message, error);
                callback.onFailure(error);
            }
        });
    }

    /**
     * Stored and marked as sent, without the network.
     */
    public static void addLocalMessage(LocalMessage message, ResultCallback2<LocalMessage> callback) {
        if (message == null) {
            return;
        }
        // An unknown conversation fails with -1017 and nothing is stored.
        if (ConversationManager.getInstance().getConversation(message.getConversationId()) == null) {
            callback.onFailure(new IMError(-1017, "conversation not exist"));
            return;
        }
        message.setMsgStatus(IMConstants.MsgSendStatus.SUCCESS);
        store(message);
        changed(message, false);
        callback.onSuccess(message);
    }

    /**
     * Local only; a later sync does not bring it back.
     */
    public static void delete(LocalMessage message, boolean remote, ResultCallback2<LocalMessage> callback) {
        if (message == null) {
            return;
        }
        MessageDao.delete(message);
        // A list change, since the message leaves the store; its uuid stays in loaded but
        // getMessages no longer finds it.
        changed(message, true);
        callback.onSuccess(message);
    }

    /**
     * Recalled on the server, then the server's recall keys go into the message's ext.
     */
    public static void recall(LocalMessage message, ResultCallback2<LocalMessage> callback) {
        if (message == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("conversationId", message.getConversationId());
        params.put("uuid", message.getUuid());
        IMCoreClient.getInstance().request("/v1/message/recall", params, callback, data -> {
            JsonObject ext = data.getAsJsonObject("ext");
            // Every ext value is read as a string, and a key already in the message's ext is
            // overwritten.
            for (String key : ext.keySet()) {
                message.getExt().put(key, ext.get(key).getAsString());
            }
            changed(message, false);
            return message;
        });
    }

    /**
     * Its attachments' upload began: sending until its send answers, or failed.
     */
    static void markSending(LocalMessage message) {
        message.setMsgStatus(IMConstants.MsgSendStatus.SENDING);
        changed(message, false);
    }

    public static void markUploaded(LocalMessage message) {
        if (message == null) {
            return;
        }
        changed(message, false);
    }

    /**
     * A send or upload that failed: the check code goes into the local ext.
     */
    static void markFailed(LocalMessage message, IMError error) {
        MessageDao.markFailed(message, error);
        changed(message, false);
    }

    /**
     * Saves the message; a new one joins the open model's list.
     */
    private static void store(LocalMessage message) {
        MessageModel model = live(message.getConversationId());
        // Only a save that reports true adds the uuid to the open list. Otherwise the model gets
        // an update. Either way the message is saved even with no open model.
        if (MessageDao.save(message) && model != null) {
            model.loaded.add(message.getUuid());
            model.notifyListChange();
        } else if (model != null) {
            model.notifyUpdate(message);
        }
    }

    /**
     * Tells the open model (a list change, or an update of the message) and the conversation
     * (its last message).
     */
    private static void changed(LocalMessage message, boolean listChange) {
        MessageModel model = live(message.getConversationId());
        if (model != null && listChange) {
            model.notifyListChange();
        } else if (model != null) {
            model.notifyUpdate(message);
        }
        // The conversation's summary is refreshed whether or not a model is open.
        Conversation c = ConversationManager.getInstance().getConversation(message.getConversationId());
        if (c != null) {
            ConversationManager.getInstance().refreshSummary(c);
            ConversationManager.getInstance().notifyUpdate(c, 2);
        }
    }

    /**
     * Whether stored messages are older than the open list's: false once the oldest is loaded, or
     * with none stored.
     */
    static boolean hasMore(String conversationId) {
        List<LocalMessage> list = MessageDao.list(conversationId);
        MessageModel model = live(conversationId);
        // With no open model, this is true whenever anything is stored.
        return !list.isEmpty() && (model == null || !model.loaded.contains(list.get(0).getUuid()));
    }

    /**
     * The model of the open conversation, or null.
     */
    private static MessageModel live(String conversationId) {
        // A conversation counts as open only while the registry holds a uuid list for it.
        return MessageModelRegistry.getUuids(conversationId) == null ? null
                : MessageModelRegistry.getOrCreateModel(conversationId);
    }

    /**
     * Messages another user sent, pulled after a push.
     */
    static void onReceived(String conversationId, List<LocalMessage> messages) {
        MessageModel model = live(conversationId);
        if (model == null) {
            // With no open model, the messages go to the core callback's onLocalPush instead.
            IMCoreClient.getInstance().getCallback().onLocalPush(messages);
            return;
        }
        for (LocalMessage message : messages) {
            // Added regardless of pullLimit; they show only once they are in the store.
            model.loaded.add(message.getUuid());
        }
        model.notifyListChange();
    }

    static void destroyAll() {
        for (String conversationId : MessageModelRegistry.sUuidCache.keySet()) {
            MessageModelRegistry.destroyModel(conversationId);
        }
    }
}
