/*
 * Holds a conversation operation's status, plus optional check code, check message and extra info.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * Result of a conversation operation; status 0 is success.
 */
public class ConversationOpResult {

    public int status;

    public long checkCode;

    public String checkMessage;

    public String extraInfo;

    /**
     * The one-argument form leaves checkCode at 0 and the three strings null.
     */
    public ConversationOpResult(int status) {
        this.status = status;
    }

    public ConversationOpResult(int status, long checkCode, String checkMessage, String extraInfo) {
        this.status = status;
        this.checkCode = checkCode;
        this.checkMessage = checkMessage;
        this.extraInfo = extraInfo;
    }
}
