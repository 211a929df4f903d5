package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;

/**
 * Check result.status, where 0 is success, before using the conversation.
 */
public interface ConversationOpListener {

    /** The conversation may be null, e.g. on failure. */
    void onResult(ConversationOpResult result, IMConversation conversation);
}
