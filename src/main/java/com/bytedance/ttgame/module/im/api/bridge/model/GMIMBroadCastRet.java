/*
 * Per-conversation user counter for a broadcast conversation, keyed by short id and type.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMBroadCastRet {

    public long conversationShortId;
    public int conversationType;
    public int counter;
}
