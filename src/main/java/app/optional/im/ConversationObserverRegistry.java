/*
 * Bridges ConversationManager's listener interface to the API observer interface. Observers live
 * in a static set, and each register that adds a new observer passes the one shared
 * ConversationListener to ConversationManager.addListener. An unregister that leaves the set empty
 * removes that listener again. Each event is converted to API models with IMModelConverter2 and
 * delivered to every registered observer in turn; message query events are dropped.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Forwards ConversationListener events to each IIMConversationObserver with API models; its one
 * listener is added to ConversationManager while observers exist.
 */
public class ConversationObserverRegistry {
    /**
     * A copy-on-write set: it holds no duplicates, and an observer may register or unregister from
     * inside a callback without breaking the loop that is calling it.
     */
    private static final Set<IIMConversationObserver> observers = new CopyOnWriteArraySet<>();
    /**
     * A single instance, so addListener and removeListener always receive the same object.
     */
    private static final ConversationListener listener = new ConversationListener() {
        @Override
        public void onQueryConversation(Map<String, Conversation> conversations) {
            for (IIMConversationObserver observer : observers) {
                // The converter is called once per observer inside the loop; when there are no
                // observers, nothing is converted.
                observer.onQueryConversation(IMModelConverter2.toIMConversationMap(conversations));
            }
        }

        @Override
        public void onDeleteConversation(Conversation conversation) {
            for (IIMConversationObserver observer : observers) {
                observer.onDeleteConversation(IMModelConverter2.toIMConversation(conversation));
            }
        }

        @Override
        public void onUpdateConversation(Conversation conversation, int reason) {
            for (IIMConversationObserver observer : observers) {
                observer.onUpdateConversation(IMModelConverter2.toIMConversation(conversation), reason);
            }
        }

        @Override
        public void onCreateConversation(Conversation conversation) {
            for (IIMConversationObserver observer : observers) {
                observer.onCreateConversation(IMModelConverter2.toIMConversation(conversation));
            }
        }

        @Override
        public void onDissolveConversation(Conversation conversation) {
            for (IIMConversationObserver observer : observers) {
                observer.onDissolveConversation(IMModelConverter2.toIMConversation(conversation));
            }
        }

        @Override
        public void onLeaveConversation(Conversation conversation) {
            for (IIMConversationObserver observer : observers) {
                observer.onLeaveConversation(IMModelConverter2.toIMConversation(conversation));
            }
        }

        @Override
        public void onLoadMember(String conversationId, List<LocalMember> members) {
            for (IIMConversationObserver observer : observers) {
                observer.onLoadMember(conversationId, IMModelConverter2.toIMMembers(members));
            }
        }

        @Override
        public void onUpdateMembers(List<LocalMember> members) {
            for (IIMConversationObserver observer : observers) {
                observer.onUpdateMembers(IMModelConverter2.toIMMembers(members));
            }
        }

        @Override
        public void onAddMembers(List<LocalMember> members) {
            for (IIMConversationObserver observer : observers) {
                observer.onAddMembers(IMModelConverter2.toIMMembers(members));
            }
        }

        @Override
        public void onRemoveMembers(List<LocalMember> members) {
            for (IIMConversationObserver observer : observers) {
                observer.onRemoveMembers(IMModelConverter2.toIMMembers(members));
            }
        }

        @Override
        public int getInboxType() {
            // Returns 0 on every call; this listener never reports any other inbox type.
            return 0;
        }

        // Results and failures of message queries are not forwarded to observers.
        @Override
        public void onQueryMessage(String conversationId, int type, List<Long> indexList) {
        }

        @Override
        public void onQueryMessageFailed(String conversationId, int type) {
        }
    };

    public static void register(IIMConversationObserver observer) {
        // Null and already-registered observers skip addListener, because the set's add returns
        // true only for a new element.
        if (observer != null && observers.add(observer)) {
            ConversationManager.getInstance().addListener(listener);
        }
    }

    public static void unregister(IIMConversationObserver observer) {
        // Removing an unknown or null observer is harmless, and the listener is still removed if
        // the set is empty.
        observers.remove(observer);
        // Checked after every unregister, so removing the last observer detaches the listener, and
        // a later register attaches it again.
        if (observers.isEmpty()) {
            ConversationManager.getInstance().removeListener(listener);
        }
    }
}
