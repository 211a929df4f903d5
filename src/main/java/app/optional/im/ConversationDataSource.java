/*
 * Keeps a filtered, converted snapshot of the conversation manager's conversations for one data
 * source key and relays manager events to registered observers. loadConversations pulls either the
 * newest list or the full list. It keeps the conversations whose inbox type is in inboxTypes, or
 * all of them when inboxTypes is null, converts each one, and refreshes conversationIds and
 * conversations together. Adding the first observer registers one shared manager listener, and
 * removing the last observer (or clearCache) detaches it. List-changing events reload the snapshot
 * and notify observers only when the ordered id list differs, while update, dissolve and member
 * events are forwarded directly.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConversationDataSource {

    /**
     * Inbox types allowed in this source; null makes loadConversations keep every conversation.
     * They are stored as Longs, so lookups must cast the int inbox type to long.
     */
    private final List<Long> inboxTypes;
    /**
     * Appears in every log line, and the value "dataSource_all" makes isRelevant accept any
     * conversation.
     */
    private final String dataSourceKey;
    /**
     * Ids in the same order as the last loaded list. The list is rebuilt in place by
     * loadConversations, and getConversationIds returns this same object, so holders of that
     * reference see later reloads.
     */
    private List<String> conversationIds = new ArrayList<>();
    /**
     * Converted conversations from the last load. It is copy-on-write so readers can iterate while
     * a reload clears and refills it.
     */
    private List<IMConversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * The single manager listener shared by all observers; null while none is registered.
     */
    private ConversationListener conversationListener;

    /**
     * Created by the first addObserver call. It is copy-on-write so observers can be added or
     * removed while events are being delivered.
     */
    private Set<IIMSimpleConversationObserver> observers;

    /**
     * Remembers the last choice passed to loadConversations, so lazy loads and event-driven
     * reloads fetch the same kind of list.
     */
    private boolean preferNewest = true;

    public ConversationDataSource(String key, List<Long> inboxTypes) {
        this.dataSourceKey = key;
        this.inboxTypes = inboxTypes;
    }

    /**
     * Empties both caches and the observer set. Because observers then exists but is empty,
     * unregisterListener detaches the manager listener; if no observer was ever added, observers
     * is null and no listener was created either.
     */
    public void clearCache() {
        conversations.clear();
        conversationIds.clear();
        if (observers != null) {
            observers.clear();
        }
        unregisterListener();
    }

    /**
     * Returns the converted conversations in source order. Example: with inboxTypes [1, 3] and
     * source inbox types 1, 2, 3, the first and third are kept.
     */
    public List<IMConversation> loadConversations(boolean preferNewest) {
        this.preferNewest = preferNewest;
        List<IMConversation> imConversations = new CopyOnWriteArrayList<>();
        List<Conversation> conversationList;
        if (inboxTypes == null) {
            if (preferNewest) {
                conversationList = ConversationManager.getInstance().getNewestConversations();
            } else {
                conversationList = ConversationManager.getInstance().getConversationsList();
            }
        } else {
            List<Conversation> list;
            if (preferNewest) {
                list = ConversationManager.getInstance().getNewestConversations();
            } else {
                list = ConversationManager.getInstance().getConversationsList();
            }
            conversationList = new ArrayList<>();
            for (Conversation conversation : list) {
                // The cast matters: contains with a plain int would box it to Integer, which never
                // equals a Long element, so nothing would match.
                if (inboxTypes.contains((long) conversation.getInboxType())) {
                    conversationList.add(conversation);
                }
            }
        }

        // Ids and conversations are refilled from the same source list, so once the method
        // returns, index i in both refers to the same conversation.
        conversationIds.clear();
        for (Conversation conversation : conversationList) {
            imConversations.add(IMModelConverter2.toIMConversation(conversation));
            conversationIds.add(conversation.getConversationId());
        }

        // The fresh list is built first and then copied into the cached list, so the returned list
        // is a separate object from the cache.
        conversations.clear();
        conversations.addAll(imConversations);

        return imConversations;
    }

    /**
     * Loads lazily when the id list is empty, so if the filter matches nothing, every call reloads
     * and returns 0.
     */
    public int getConversationCount() {
        if (conversationIds == null || conversationIds.size() == 0) {
            loadConversations(preferNewest);
        }
        return conversationIds.size();
    }

    public List<String> getConversationIds() {
        if (conversationIds == null || conversationIds.size() == 0) {
            loadConversations(preferNewest);
        }
        return conversationIds;
    }

    /**
     * The set ignores duplicate adds; registerListener creates the manager listener only when none
     * exists.
     */
    public void addObserver(IIMSimpleConversationObserver observer) {
        if (observers == null) {
            observers = new CopyOnWriteArraySet<>();
        }
        observers.add(observer);

        registerListener();
    }

    /**
     * The manager listener is detached only once the last observer has been removed; removing an
     * unknown observer changes nothing.
     */
    public void removeObserver(IIMSimpleConversationObserver observer) {
        if (observers != null) {
            observers.remove(observer);

            unregisterListener();
        }
    }

    private void unregisterListener() {
        if (observers != null && observers.size() == 0) {
            // Locked so that the removal and the reset do not interleave with registerListener
            // creating a new listener.
            synchronized (this) {
                ConversationManager.getInstance().removeListener(conversationListener);
                conversationListener = null;
            }
        }
    }

    private void registerListener() {
        // Double-checked: the outer test skips the lock in the common case, and the inner test
        // stops two threads from each creating and adding a listener.
        if (conversationListener == null) {
            synchronized (this) {
                if (conversationListener == null) {
                    conversationListener = new ConversationListener() {
                        @Override
                        public void onQueryConversation(Map<String, Conversation> newConversations) {
                            IMLogger.info("im-g, onQueryConversation:" + (newConversations == null ? null : JsonHelper.gson.toJson(newConversations.keySet())) + " in " + dataSourceKey);
                            notifyListChange();
                        }

                        private void notifyListChange() {
                            if (observers != null) {
                                // Copies are taken because loadConversations clears and refills
                                // conversationIds in place; without them, old and new would be the
                                // same list and always equal.
                                List<String> oldConversationIds = new ArrayList<>(conversationIds);
                                loadConversations(preferNewest);
                                List<String> newConversationIds = new ArrayList<>(conversationIds);
                                // List equality is order-sensitive: going from [a, b] to [b, a]
                                // still notifies, while an unchanged ordered list returns early
                                // with no callbacks.
                                if (oldConversationIds.equals(newConversationIds)) {
                                    // 没变化
                                    return;
                                }

                                IMLogger.info("im-g, notifyConversationListChange in " + dataSourceKey);
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationListChange();
                                    // Each observer gets both the deprecated no-argument callback
                                    // and the id-list variant, so implementers of either one
                                    // receive the change.
                                    observer.onConversationListChange(oldConversationIds, newConversationIds);
                                }
                            }
                        }

                        @Override
                        public void onDeleteConversation(Conversation conversation) {
                            if (!isRelevant(conversation)) return;
                            IMLogger.info("im-g, onDeleteConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceKey);
                            notifyListChange();
                        }

                        @Override
                        public void onUpdateConversation(Conversation conversation, int reason) {
                            if (!isRelevant(conversation)) return;
                            IMLogger.info("im-g, onUpdateConversation:" + (conversation == null ? null : conversation.getConversationId()) + ", reason=" + reason + " in " + dataSourceKey);

                            // Every relevant update is forwarded as a per-conversation update
                            // before deciding whether the list must be reloaded.
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(conversation == null ? null : conversation.getConversationId());
                                }
                            }

                            boolean notifyChange = false;
                            // Only reason codes 2, 5 and 9 reload the list and may fire a list
                            // change; any other reason produces just the onConversationUpdate
                            // calls above.
                            switch (reason) {
                                case 2:
                                case 5:
                                case 9:
                                    notifyChange = true;
                                    break;
                            }
                            if (notifyChange) {
                                notifyListChange();
                            }
                        }

                        @Override
                        public void onCreateConversation(Conversation conversation) {
                            if (!isRelevant(conversation)) return;
                            IMLogger.info("im-g, onCreateConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceKey);
                            notifyListChange();
                        }

                        @Override
                        public void onDissolveConversation(Conversation conversation) {
                            if (!isRelevant(conversation)) return;
                            IMLogger.info("im-g, onDissolveConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceKey);
                            // Dissolving is forwarded only as a conversation update and does not
                            // reload the list.
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(conversation == null ? null : conversation.getConversationId());
                                }
                            }
                        }

                        @Override
                        public void onLeaveConversation(Conversation conversation) {
                            if (!isRelevant(conversation)) return;
                            IMLogger.info("im-g, onLeaveConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceKey);
                            notifyListChange();
                        }

                        @Override
                        public void onLoadMember(String conversationId, List<LocalMember> members) {
                            IMLogger.info("im-g, onLoadMember:" + conversationId + ", list:" + (members == null ? null : members.size()) + " in " + dataSourceKey);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(conversationId);
                                }
                            }
                        }

                        @Override
                        public void onUpdateMembers(final List<LocalMember> members) {
                            IMLogger.info("im-g, onUpdateMembers, list:" + (members == null ? null : members.size()) + " in " + dataSourceKey);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    // Bulk member events report only the first member's
                                    // conversation id, which is null for an empty list or a null
                                    // first member.
                                    observer.onMemberUpdate(getFirstMemberConversationId(members));
                                }
                            }
                        }

                        @Override
                        public void onAddMembers(List<LocalMember> members) {
                            IMLogger.info("im-g, onAddMembers, list:" + (members == null ? null : members.size()) + " in " + dataSourceKey);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getFirstMemberConversationId(members));
                                }
                            }
                        }

                        @Override
                        public void onRemoveMembers(List<LocalMember> members) {
                            IMLogger.info("im-g, onRemoveMembers, list:" + (members == null ? null : members.size()) + " in " + dataSourceKey);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getFirstMemberConversationId(members));
                                }
                            }
                        }

                        @Override
                        public int getInboxType() {
                            return 0;
                        }

                        @Override
                        public void onQueryMessage(String conversationId, int type, List<Long> indexList) {
                            // ignore
                        }

                        @Override
                        public void onQueryMessageFailed(String conversationId, int type) {
                            // ignore
                        }
                    };
                    ConversationManager.getInstance().addListener(conversationListener);
                }
            }
        }
    }

    /**
     * With key "dataSource_all" everything passes, even null; otherwise the conversation must be
     * non-null and its inbox type, cast to long, must be listed in inboxTypes.
     */
    private boolean isRelevant(Conversation conversation) {
        if ("dataSource_all".equals(dataSourceKey)) {
            return true;
        }
        return conversation != null && inboxTypes.contains((long)conversation.getInboxType());
    }

    /**
     * Returns the conversation id of the first member; it logs and returns null when the list is
     * null, empty, or starts with null.
     */
    private static String getFirstMemberConversationId(List<LocalMember> members) {
        if (members == null || members.isEmpty()) {
            IMLogger.info("im-g, datasource, getMemberConversationId get empty list");
            return null;
        }
        LocalMember localMember = members.get(0);
        if (localMember == null) {
            IMLogger.info("im-g, datasource, getMemberConversationId get null first member");
            return null;
        }
        return localMember.getConversationId();
    }

    /**
     * Narrows each Long with intValue, so values outside the int range keep only their low 32
     * bits.
     */
    private static int[] toIntArray(List<Long> longs) {
        int[] ints = new int[longs.size()];
        for (int i = 0; i < longs.size(); ++i) {
            ints[i] = longs.get(i).intValue();
        }
        return ints;
    }
}
