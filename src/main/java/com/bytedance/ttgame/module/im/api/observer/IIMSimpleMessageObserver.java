package com.bytedance.ttgame.module.im.api.observer;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Observer of message-list and message changes; both list-change overloads default to no-ops.
 */
public interface IIMSimpleMessageObserver {

    /**
     * @deprecated use onMessageListChange(String conversationId, int observerKey, List<String> oldIds, List<String> newIds)
     */
    @Deprecated
    default void onMessageListChange(String conversationId, int observerKey) {
    }
    /**
     * oldIds and newIds may be null, so implementers must check before using them.
     */
    default void onMessageListChange(String conversationId, int observerKey, @Nullable List<String> oldIds, @Nullable List<String> newIds) {

    }

    void onMessageUpdate(String conversationId, String messageId);


}
