/*
 * Builds outgoing message payloads. Static factories wrap text or a voice ID in a JSON content
 * string, or turn a local image file into one attachment plus JSON content holding its real size.
 * The JSON keys and attachment ext keys match the ones IMMessage reads back when parsing messages.
 * The factories return null instead of throwing when input checks or JSON building fail, so
 * callers must check the result. skipRealSend is a flag set by skipRealSendAndMarkAsSent and read
 * through isSkipRealSend.
 */
package com.bytedance.ttgame.module.im.api.model;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IMConstants.MsgType;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Send message model
 */
public class MsgSendData {
    public static final String TAG = MsgSendData.class.getSimpleName();

    public int msgType;

    public String content;

    public String receiverSDKOpenId;

    public String receiverRoleId;

    /**
     * List of users whom the message may be referred.
     */
    public List<Long> mentionedUsers;

    public List<IMAttachment> imAttachments;

    /**
     * Message ext
     */
    public Map<String, String> ext;

    public Map<String, String> localExt;

    /**
     * Listener for the upload process of media messages
     */
    public MediaMsgUploadListener mediaMsgUploadListener;
    /**
     * False by default; once set, nothing in this class clears it again.
     */
    private boolean skipRealSend;

    /**
     * Leaves attachments, ext and the upload listener null.
     */
    public MsgSendData(int msgType, String content, List<Long> mentionedUsers) {
        this(msgType, content, mentionedUsers, null, null, null);
    }

    /**
     * No constructor sets localExt or either receiver field; callers must assign them directly.
     */
    public MsgSendData(int msgType, String content, List<Long> mentionedUsers,
                       List<IMAttachment> attachments,
                       Map<String, String> ext,
                       MediaMsgUploadListener mediaMsgUploadListener) {
        this.msgType = msgType;
        this.content = content;
        this.mentionedUsers = mentionedUsers;
        this.imAttachments = attachments;
        this.ext = ext;
        this.mediaMsgUploadListener = mediaMsgUploadListener;
    }

    /**
     * Construct message for text message
     *
     * @param content text message
     * @return sendData
     */
    public static MsgSendData constructSendTextMsgData(String content, List<Long> mentionedUsers) {
        // Content becomes {"text": content}, the shape IMMessage.getTextFromContent parses; a null
        // text yields "{}" because org.json drops null values.
        JSONObject contentJsonObject = new JSONObject();
        try {
            contentJsonObject.put("text", content);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e);
            // On failure, returns null rather than a message with empty content.
            return null;
        }
        return new MsgSendData(MsgType.TEXT, contentJsonObject.toString(), mentionedUsers);
    }

    public static MsgSendData constructSendTextMsgData(String content) {
        return constructSendTextMsgData(content, null);
    }

    /**
     * Construct message for voice message
     */
    public static MsgSendData constructSendVoiceMsgData(String voiceId, List<Long> mentionedUsers) {
        // Content becomes {"GMVoiceID": voiceId}, the key IMMessage.getVoiceIdFromContent reads.
        JSONObject contentJsonObject = new JSONObject();
        try {
            contentJsonObject.put("GMVoiceID", voiceId);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
        return new MsgSendData(MsgType.VOICE, contentJsonObject.toString(), mentionedUsers);
    }

    public static MsgSendData constructSendVoiceMsgData(String voiceId) {
        return constructSendVoiceMsgData(voiceId, null);
    }

    /**
     * Construct message for image
     */
    public static MsgSendData constructSendImgMsgData(ImgSendData imgSendData,
                                                      List<Long> mentionedUsers,
                                                      Map<String, String> ext,
                                                      MediaMsgUploadListener listener) {
        // Null data, an empty path or a file that does not exist each give null before any
        // attachment is built.
        if (imgSendData == null || TextUtils.isEmpty(imgSendData.path)) {
            return null;
        }

        File sendFile = new File(imgSendData.path);
        if (!sendFile.exists()) {
            return null;
        }

        IMAttachment attach = new IMAttachment();
        attach.type = imgSendData.type;
        // Length is read from the file on disk. The hash may be null if reading the file for MD5
        // fails.
        attach.length = sendFile.length();
        attach.localPath = imgSendData.path;
        attach.mimeType = imgSendData.mimeType;
        attach.hash = fileToMD5(imgSendData.path);
        attach.displayType = "media";
        // Thumb and preview sizes are stored as decimal strings under the keys convertToMsgImgData
        // reads back. The first two entries are fixed values, and no thumb or preview URL is set
        // here.
        Map<String, String> attachExt = new HashMap<>();
        attachExt.put("s:file_ext_key_need_encrypt", "0");
        attachExt.put("s:file_ext_key_type", "file_ext_value_type_image");
        attachExt.put("s:file_ext_key_thumb_width", String.valueOf(imgSendData.thumbWidth));
        attachExt.put("s:file_ext_key_thumb_height", String.valueOf(imgSendData.thumbHeight));
        attachExt.put("s:file_ext_key_preview_width", String.valueOf(imgSendData.previewWidth));
        attachExt.put("s:file_ext_key_preview_height", String.valueOf(imgSendData.previewHeight));
        attach.ext = attachExt;

        // The singleton list is immutable, so adding to this attachment list later throws
        // UnsupportedOperationException.
        List<IMAttachment> attachments = Collections.singletonList(attach);

        // Content holds only the real image size, which IMMessage.getImgDataFromContent reads
        // back.
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("GMImageWidth", imgSendData.realWidth);
            extraData.put("GMImageHeight", imgSendData.realHeight);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e);
            return null;
        }


        // The caller's ext goes on the message itself, separate from the attachment's own ext map.
        return new MsgSendData(MsgType.IMAGE, extraData.toString(), mentionedUsers,
                attachments, ext, listener);
    }

    public static MsgSendData constructSendImgMsgData(ImgSendData imgSendData, MediaMsgUploadListener listener) {
        return constructSendImgMsgData(imgSendData, null, null, listener);
    }

    public void skipRealSendAndMarkAsSent() {
        this.skipRealSend = true;
    }

    public boolean isSkipRealSend() {
        return skipRealSend;
    }

    /**
     * Image data to be sent
     */
    public static class ImgSendData {

        public String type;
        /**
         * Image path ,only working for local image
         */
        public String path;

        public String mimeType;

        public int realHeight;

        public int realWidth;

        public int thumbHeight;

        public int thumbWidth;

        public int previewWidth;

        public int previewHeight;
    }

    /**
     * Streams the file in 1024-byte chunks into an MD5 digest. Any failure, such as a missing file
     * or read error, is logged and null is returned. The stream is closed in finally either way.
     */
    private static String fileToMD5(String path) {
        InputStream inputStream = null;
        String hashValue = null;
        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends once read returns -1; reads of zero bytes are skipped by the
            // positive-count check.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    md5.update(buffer, 0, numRead);
                }
            }
            hashValue = convertHashToString(md5.digest());
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception ex) {

                }
            }
        }

        return hashValue;
    }

    private static String convertHashToString(byte[] hashBytes) {
        if (null == hashBytes) {
            return null;
        }
        String returnVal = "";
        for (int i = 0; i < hashBytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
            // zero. Byte 0x0a gives 266, then "10a", then "0a"; byte -1 masks to 255, giving "1ff"
            // and then "ff". A 16-byte MD5 digest becomes 32 characters.
            returnVal += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toLowerCase();
    }
}
