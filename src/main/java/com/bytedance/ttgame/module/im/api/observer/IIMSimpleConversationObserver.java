/*
 * Callbacks for conversation list, single conversation and member changes; both list-change
 * methods default to no-ops, so implementers override only what they need.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

public interface IIMSimpleConversationObserver {

    /**
     * @deprecated use onConversationListChange(List<String> oldIds, List<String> newIds) instead
     */
    @Deprecated
    default void onConversationListChange() {

    }
    default void onConversationListChange(List<String> oldIds, List<String> newIds) {

    }

    void onConversationUpdate(String conversationId);

    void onMemberUpdate(String conversationId);

}
