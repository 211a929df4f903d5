package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.List;

/**
 * Full counterpart of IIMSimpleMessageObserver: gets the messages themselves.
 */
public interface IIMMessageObserver {

    /**
     * For a change to the message list; a single message's change comes through onMessageUpdate.
     */
    void onMessageListChange(String conversationId, List<IMMessage> messages);

    void onMessageUpdate(String conversationId, IMMessage message);
}
