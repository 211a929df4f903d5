package com.bytedance.ttgame.module.im.api.observer;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Observer of message-list and message changes; both list-change overloads default to no-ops.
 */
public interface IIMSimpleMessageObserver {

    /**
     * @deprecated use onMessageListChange(String conversationId, int eventType, List<String> insertIndex, List<String> removeIndex)
     */
    @Deprecated
    default void onMessageListChange(String conversationId, int eventType) {
    }
    /**
     * insertIndex and removeIndex may be null, so implementers must check before using them.
     */
    default void onMessageListChange(String conversationId, int eventType, @Nullable List<String> insertIndex, @Nullable List<String> removeIndex) {

    }

    void onMessageUpdate(String conversationId, String messageId);


}
