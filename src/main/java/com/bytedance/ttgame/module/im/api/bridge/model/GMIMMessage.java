package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Bridge-side view of a message; content is a map rather than the JSON string that IMMessage
 * carries.
 */
@Keep
public class GMIMMessage {
    /**
     * GMIM message ID
     */
    public String messageID;

    /**
     * Message content map
     */
    public Map content;

    public List<Long> mentionedUsers;

    public long sender;

    public GMIMSenderProfile senderProfile;

    public int messageType;

    public int status;

    public long createdAt;

    public Map recalledContent;

    public boolean recalled;

    public String belongingConversationIdentifier;

    int blockListStatus;

    /**
     * Get message as string format
     *
     * @return the content of the message if message type is text.
     */
    public String getTextContent() {
        // Null when content is null; see getFromContent for missing or non-string values.
        return getFromContent(this.content, "text");
    }

    /**
     * Get images from message
     */
    public GMIMImage getImage() {
        // Image data is not held here. The message is looked up again by conversation and message
        // ID, and any missing step yields null.
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        if (null == imService) {
            return null;
        }
        IMMessage imMessage = imService.getLoadMessage(this.belongingConversationIdentifier, this.messageID);
        if (null == imMessage) {
            return null;
        }
        final MsgImgData msgImgData = imMessage.getImgDataFromContent();
        if (msgImgData == null) {
            return null;
        }
        GMIMImage msgImg = new GMIMImage();
        // A non-empty local path wins over the remote URL.
        msgImg.originImageURL = TextUtils.isEmpty(msgImgData.localPath) ? msgImgData.originUrl : msgImgData.localPath;
        msgImg.imageWidth = msgImgData.imageWidth;
        msgImg.imageHeight = msgImgData.imageHeight;
        msgImg.originMD5 = msgImgData.md5;
        msgImg.mimeType = msgImgData.mimeType;
        msgImg.imageFormat = msgImgData.type;
        msgImg.previewImageWidth = msgImgData.previewWidth;
        msgImg.previewImageHeight = msgImgData.previewHeight;
        msgImg.previewImageURL = msgImgData.previewUrl;
        msgImg.thumbImageWidth = msgImgData.thumbWidth;
        msgImg.thumbImageHeight = msgImgData.thumbHeight;
        msgImg.thumbImageURL = msgImgData.thumbUrl;
        return msgImg;
    }

    /**
     * Get ID of voice message
     */
    public String getVoiceId() {
        return getFromContent(this.content, "GMVoiceID");
    }

    /**
     * Extract pair value from the content map
     *
     * @param key key
     * @return value
     */
    private static String getFromContent(Map map, String key) {
        String value = "";
        // A null key or map gives null, and so does an absent key. A non-string value is logged
        // and gives an empty string.
        if (key == null || map == null) {
            return null;
        }
        try {
            value = (String) map.get(key);
        } catch (Exception e) {
            Timber.tag("IMMessage").e(e);
        }
        return value;
    }

    /**
     * User that is recall a message
     */
    public long recallerUserID;

    /**
     * role of user that is recall a message
     */
    public long recallerRole;

    public Map<String, String> ext;

    public Map<String, String> localExt;

    /**
     * the server-side ID of message
     */
    public long serverMessageID;
}
