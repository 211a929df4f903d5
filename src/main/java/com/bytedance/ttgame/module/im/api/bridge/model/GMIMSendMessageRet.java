/*
 * Plain @Keep result of a send: codes, check and upload error messages, extra info, block-list
 * status.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMSendMessageRet {

    public int resultCode;

    public long checkCode;

    public String checkMessage;

    public int fileUploadErrorCode;

    public String fileUploadErrorMessage;

    public String extraInfo;

    public int blockListStatus;
}
