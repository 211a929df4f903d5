/*
 * Models one chat message. Its content and recalledContent are JSON strings, and its attachments
 * and ext maps carry media and mention data. Text, voice IDs and image sizes are parsed from
 * content on demand; JSON failures are logged rather than thrown. Mention IDs come from a
 * comma-separated value in ext. The self-send, self-mention and recall methods look up IIMService
 * through ServiceManager on each call and return false or do nothing when the service is absent.
 * getBlockListStatus turns a stored send check code into a block-list status.
 */
package com.bytedance.ttgame.module.im.api.model;

import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgBlockListStatus;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgSendStatus;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.sdk.module.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class IMMessage {

    public String uuid;

    public long version;

    public String content;

    public int msgType;

    @Deprecated
    public int conversationType;

    public String conversationId;

    public long conversationShortId;

    public long sender;

    @Deprecated
    public String secSender;

    public String receiverSDKOpenId;

    public String receiverRoleId;

    public boolean svrEnabled;

    public long createdAt;

    public boolean deleted;

    public int msgStatus;

    public List<IMAttachment> attachments;

    public Map<String, String> ext;

    public Map<String, String> localExt;

    public boolean recalled;

    public String recalledContent;

    public long recallerUserID;

    public long recallerRole;


    public boolean read;

    public long rowid;
    /**
     * the message index of conversation
     */
    public long index;
    /**
     * the order index of message
     */
    public long orderIndex;

    /**
     * the message id of the IMMessage
     * the unique msgId
     */
    public long msgId;

    public IMBasicUserInfo mIMBasicUserInfo;

    /**
     * Ext key whose value is a comma-separated list of mentioned uids, parsed by getMentionIds.
     */
    public static final String EXT_KEY_MENTIONED_USERS = "s:mentioned_users";

    public boolean isSelfSend() {
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        // Gives false when no IIMService is registered, even if the sender would match.
        return imService != null && imService.getCurrentUid() == sender;
    }

    public boolean isSelfMentioned() {
        List<Long> mentionedUsers = getMentionIds();
        if (mentionedUsers == null) {
            return false;
        }
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        if (imService == null) {
            return false;
        }
        // Returns false when there are no mention IDs or no service; an empty parsed list also
        // gives false.
        return mentionedUsers.contains(imService.getCurrentUid());
    }

    public void recallMessage(final IMRequestListener<IMMessage> listener) {
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        if (imService == null) {
            // Without the service the listener is never invoked, so the caller gets no callback at
            // all.
            return;
        }
        imService.recallMessage(this.conversationId, this.uuid, listener);
    }

    public String getFromContent(String key) {
        return getFromContent(this.content, key);
    }

    /**
     * Extract value of key from the JSON content
     *
     * @param key key
     * @return value
     */
    private String getFromContent(String content, String key) {
        // Starts as an empty string, so invalid JSON or a missing key (both raise JSONException)
        // are logged and return an empty string. A null key or null content returns null instead.
        String value = "";
        if (key == null || content == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            value = jsonObject.getString(key);
        } catch (JSONException e) {
            Timber.tag("IMMessage").e(e);
        }
        return value;
    }

    public String getTextFromContent() {
        return getTextFromContent(false);
    }

    public String getTextFromContent(boolean withMentionUsers) {
        return getTextFromContent(this.content, withMentionUsers);
    }

    public String getRecallTextFromContent() {
        return getRecallTextFromContent(false);
    }

    public String getRecallTextFromContent(boolean withMentionUsers) {
        return getTextFromContent(this.recalledContent, withMentionUsers);
    }

    /**
     * Each mention is appended after the text as "@" plus the uid. For example, text "hi" with
     * mentions 5 and 0 gives "hi@5" followed by "@" and the fixed label that a zero uid gets
     * instead of a number.
     */
    public String getTextFromContent(String content, boolean withMentionUsers) {
        String text = getFromContent(content, "text");
        if (withMentionUsers) {
            List<Long> mentionedUsers = getMentionIds();
            if (mentionedUsers != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(text);
                for (long uid : mentionedUsers) {
                    if (uid == 0L) {
                        // 所有人
                        sb.append("@").append("所有人");
                    } else {
                        sb.append("@").append(uid);
                    }
                }
                text = sb.toString();
            }
        }
        return text;
    }

    public String getVoiceIdFromContent() {
        return getFromContent("GMVoiceID");
    }

    /**
     * Media data comes from the first attachment only. The width and height then come from the
     * GMImageWidth and GMImageHeight keys in content, which MsgSendData.constructSendImgMsgData
     * writes.
     */
    public MsgImgData getImgDataFromContent() {
        if (this.attachments == null || this.attachments.isEmpty()) {
            return null;
        }
        MsgImgData msgImg = convertToMsgImgData(this.attachments.get(0));
        // With empty content the sizes stay as convertToMsgImgData left them.
        if (TextUtils.isEmpty(content)) {
            return msgImg;
        }
        try {
            JSONObject result = new JSONObject(content);
            // If the width parses but the height key is missing, the width stays set and the
            // exception skips the height.
            msgImg.imageWidth = result.getInt("GMImageWidth");
            msgImg.imageHeight = result.getInt("GMImageHeight");
        } catch (JSONException e) {
            Timber.tag("IMMessage").e(e);
        }

        return msgImg;
    }

    /**
     * Copies the attachment's URL, path, type, MIME type and hash. Thumb and preview URLs and
     * sizes come from the attachment ext, using the keys MsgSendData writes, with 0 passed as the
     * fallback for sizes. A null ext leaves those fields unset.
     */
    public static MsgImgData convertToMsgImgData(IMAttachment attach) {
        if (attach == null) {
            return null;
        }
        MsgImgData msgImg = new MsgImgData();
        msgImg.originUrl = attach.remoteUrl;
        msgImg.localPath = attach.localPath;
        msgImg.type = attach.type;
        msgImg.mimeType = attach.mimeType;
        msgImg.md5 = attach.hash;
        Map<String, String> ext = attach.ext;
        if (ext != null) {
            msgImg.thumbUrl = ext.get("s:file_ext_key_thumb_url");
            msgImg.thumbWidth = NumberUtils.getInteger(ext.get("s:file_ext_key_thumb_width"), 0);
            msgImg.thumbHeight = NumberUtils.getInteger(ext.get("s:file_ext_key_thumb_height"), 0);
            msgImg.previewUrl = ext.get("s:file_ext_key_preview_url");
            msgImg.previewWidth = NumberUtils.getInteger(ext.get("s:file_ext_key_preview_width"), 0);
            msgImg.previewHeight = NumberUtils.getInteger(ext.get("s:file_ext_key_preview_height"), 0);
        }

        return msgImg;
    }

    /**
     * "12,34" gives [12, 34], and "12,x" logs the bad entry and gives [12]. Entries are not
     * trimmed, so "12, 34" also gives [12]. An empty value gives an empty list, not null.
     */
    public List<Long> getMentionIds() {
        String value;
        if (this.ext == null || !this.ext.containsKey(EXT_KEY_MENTIONED_USERS)) {
            return null;
        }

        value = this.ext.get(EXT_KEY_MENTIONED_USERS);
        if (value == null) {
            return null;
        }

        String[] strs = value.split(",");
        List<Long> res = new ArrayList<>();
        for (String str : strs) {
            try {
                res.add(Long.parseLong(str));
            } catch (Exception e) {
                Timber.e("IMMessage", e);
            }
        }

        return res;
    }

    /**
     * 根据服务端返回的校验码获取消息的投递状态
     *
     * @return 0-其他，1/2/3-校验码为-1/-2/-3
     */
    public int getBlockListStatus() {
        // Only failed sends carrying the stored check code are examined. Any other message, an
        // empty or non-numeric code, or a code other than -1, -2 or -3 all fall through to NONE.
        if (msgStatus == MsgSendStatus.FAIL
                && localExt != null
                && localExt.containsKey("s:send_response_check_code")) {
            String checkCodeStr = localExt.get("s:send_response_check_code");
            if (TextUtils.isEmpty(checkCodeStr)) {
                return MsgBlockListStatus.NONE;
            }
            try {
                int checkCode = Integer.parseInt(checkCodeStr);
                if (checkCode == -1) {
                    return MsgBlockListStatus.YOU_BLOCK_OTHER;
                } else if (checkCode == -2) {
                    return MsgBlockListStatus.OTHER_BLOCK_YOU;
                } else if (checkCode == -3) {
                    return MsgBlockListStatus.BLOCK_EACH_OTHER;
                }
            } catch (Exception e) {
                Timber.e("IMMessage", e);
            }
        }
        return MsgBlockListStatus.NONE;
    }

}
