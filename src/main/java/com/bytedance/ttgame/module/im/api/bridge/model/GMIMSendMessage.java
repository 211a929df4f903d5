package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

import com.bytedance.ttgame.module.im.api.IMConstants.MsgContentKey;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Bridge-side message to send; content is the JSON string MsgSendData carries.
 */
@Keep
public class GMIMSendMessage {

    public int messageType;

    public String content;

    public List<Long> mentionedUsers;

    public Map<String, String> ext;

    public Map<String, String> localExt;

    /** Set by skipRealSendAndMarkAsSent: the message is only added locally. */
    public boolean bSkipRealSend;

    /** Set for image messages; the bridge sends originImageURL as a local file. */
    public GMIMImage oImageInfo;

    /** {"text": text}, read back by GMIMMessage.getTextContent; a null text gives {}. */
    public static GMIMSendMessage constructTextMessage(String text) {
        return create(MsgType.TEXT, MsgContentKey.TEXT, text);
    }

    /** {"GMVoiceID": voiceId}, read back by GMIMMessage.getVoiceId. */
    public static GMIMSendMessage constructVoiceMessage(String voiceId) {
        return create(MsgType.VOICE, MsgContentKey.VOICE_ID, voiceId);
    }

    /**
     * Null unless path names an existing file. The local path is kept as originImageURL (it wins
     * over url, as in GMIMMessage.getImage); the full size also goes into the content JSON.
     */
    public static GMIMSendMessage constructImageMessage(String path, int width, int height,
                                                        String mimeType, String url,
                                                        int thumbW, int thumbH,
                                                        int previewW, int previewH) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        JSONObject json = new JSONObject();
        // A JSONException here makes the method return null, like a missing file.
        try {
            json.put(MsgContentKey.IMG_WIDTH, width);
            json.put(MsgContentKey.IMG_HEIGHT, height);
        } catch (JSONException e) {
            Timber.tag("GMIMSendMessage").e(e);
            return null;
        }
        GMIMImage image = new GMIMImage();
        image.originImageURL = path;
        image.imageWidth = width;
        image.imageHeight = height;
        image.mimeType = mimeType;
        // Thumb and preview sizes go only into oImageInfo; content holds just width and height.
        image.thumbImageWidth = thumbW;
        image.thumbImageHeight = thumbH;
        image.previewImageWidth = previewW;
        image.previewImageHeight = previewH;

        GMIMSendMessage message = new GMIMSendMessage();
        message.messageType = MsgType.IMAGE;
        message.content = json.toString();
        message.oImageInfo = image;
        return message;
    }

    private static GMIMSendMessage create(int type, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            // A null value leaves the key out. A JSONException makes create return null, so the
            // construct methods can return null.
            json.put(key, value);
        } catch (JSONException e) {
            Timber.tag("GMIMSendMessage").e(e);
            return null;
        }
        // mentionedUsers, ext and localExt stay null, and bSkipRealSend stays false.
        GMIMSendMessage message = new GMIMSendMessage();
        message.messageType = type;
        message.content = json.toString();
        return message;
    }
}
