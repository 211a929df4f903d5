package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 * Check the result before reading the message.
 */
public interface MsgOpListener {

    /** The message may be null when the operation failed before one existed. */
    void onResult(MsgOpResult result, IMMessage message);
}
