package com.bytedance.ttgame.module.im.api.model;

/**
 * Result of a message operation; resultCode is an IMConstants.MsgOpResultCode.
 */
public class MsgOpResult {

    public int resultCode;

    public long checkCode;

    public String checkMessage;

    public String extraInfo;

    /**
     * This constructor leaves checkMessage null, so it has to be set separately when known.
     */
    public MsgOpResult(int resultCode, long checkCode, String extraInfo) {
        this.resultCode = resultCode;
        this.checkCode = checkCode;
        this.extraInfo = extraInfo;
    }
}
