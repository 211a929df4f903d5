package com.bytedance.ttgame.module.im.api.listener;

/**
 * Upload progress of a media message's attachments; each call names the message.
 */
public interface MediaMsgUploadListener {

    /**
     * Only the message id is passed, with no progress value.
     */
    void onUploadProgress(String messageId);

    void onUploadSuccess(String messageId, boolean success);

    void onUploadFail(String messageId, boolean failed);

    void onGetUrlSuccess(String messageId, boolean success);

    void onGetUrlFail(String messageId, boolean failed);
}
