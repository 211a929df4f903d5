package com.bytedance.ttgame.module.im.api.model;

/**
 * Failure of a request: code is the mapped result code, status the server's status.
 */
public class IMErrorInfo {

    public int code;

    /**
     * An unknown user id comes back here with status 3.
     */
    public int status;

    public String extraInfo;

    public long checkCode;

    public String checkMsg;
}
