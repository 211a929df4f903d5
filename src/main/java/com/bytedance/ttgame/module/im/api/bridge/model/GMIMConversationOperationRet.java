/*
 * Bridge result of a conversation operation: its status, extra info, check code and check message.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMConversationOperationRet {

    public int status;
    public String extraInfo;
    public long checkCode;
    public String checkMessage;
}
