package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

/**
 * Forwards ConversationListener events to each IIMConversationObserver with API models.
 */
public class ConversationObserverRegistry {
    public static void register(IIMConversationObserver observer) {
    }

    public static void unregister(IIMConversationObserver observer) {
    }
}
