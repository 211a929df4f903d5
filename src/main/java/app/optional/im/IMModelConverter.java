/*
 * Static functions that map between the IM module models and the GM bridge models, copying field
 * by field. Conversation and message conversions turn millisecond times into whole seconds and
 * parse JSON content strings into maps with the shared Gson instance. Nested members and sender
 * profiles go through their own helpers. Null handling differs by method: the conversation,
 * participant, message, profile and user-count methods return null for null input, while the
 * others read their argument directly and need it non-null.
 */
package app.optional.im;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMParticipant;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSenderProfile;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMBasicUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMModelConverter {

    /**
     * Package-private constructor, so code outside this package can only use the static methods.
     */
    IMModelConverter() {
    }

    @Nullable
    public static GMIMConversation toGMConversation(IMConversation imConversation) {
        if (imConversation == null) {
            return null;
        }

        GMIMConversation gmimConversation = new GMIMConversation();
        gmimConversation.conversationID = imConversation.conversationId;
        gmimConversation.conversationType = imConversation.conversationType;
        gmimConversation.isDissolved = imConversation.dissolved;
        gmimConversation.shortID = imConversation.conversationShortId;
        gmimConversation.belongingInbox = imConversation.inboxType;
        gmimConversation.isCurrentUserAParticipant = imConversation.isMember;
        gmimConversation.participantsCount = imConversation.memberCount;
        gmimConversation.selfUserInfo = toGMParticipant(imConversation.member);
        // Integer division truncates, e.g. 1,699,999 ms becomes 1,699 s.
        gmimConversation.updatedAt = imConversation.updatedTime / 1000; // ms -> s

        if (imConversation.lastMessage != null) {
            // lastMessageIdentifier keeps its default when there is no last message.
            gmimConversation.lastMessageIdentifier = imConversation.lastMessage.uuid;
        }

        // Narrowing cast: an unread count beyond the int range wraps.
        gmimConversation.unreadCount = (int)imConversation.unreadCount;
        gmimConversation.draftAt = imConversation.draftTime / 1000; // ms -> s
        gmimConversation.draftText = imConversation.draftContent;
        gmimConversation.hasUnreadMention = imConversation.hasUnreadSelfMentionedMsg();
        gmimConversation.oldestUnreadMentionMessageIdentifier = imConversation.getFirstUnreadSelfMentionedMsgId();
        gmimConversation.hasOlderMessages = imConversation.hasMore;

        // Core and setting fields are copied only when their holders are present; otherwise the GM
        // fields keep their defaults.
        if (imConversation.coreInfo != null) {
            gmimConversation.ownerID = imConversation.coreInfo.owner;
            gmimConversation.name = imConversation.coreInfo.name;
            gmimConversation.desc = imConversation.coreInfo.desc;
            gmimConversation.icon = imConversation.coreInfo.icon;
            gmimConversation.notice = imConversation.coreInfo.notice;
        }

        if (imConversation.settingInfo != null) {
            gmimConversation.mute = imConversation.settingInfo.mute;
        }

        return gmimConversation;
    }

    public static GMIMParticipant toGMParticipant(IMMember member) {
        if (member == null) {
            return null;
        }

        GMIMParticipant gmimParticipant = new GMIMParticipant();
        gmimParticipant.userID = member.uid;
        gmimParticipant.belongingConversationIdentifier = member.conversationId;
        gmimParticipant.sortOrder = member.sortOrder;
        gmimParticipant.role = member.role;
        gmimParticipant.alias = member.alias;
        return gmimParticipant;
    }

    /**
     * Needs a non-null message. Two constructor arguments are passed as null, and localExt is set
     * after construction.
     */
    public static MsgSendData toMsgSendData(GMIMSendMessage gmimSendMessage) {
        MsgSendData msgSendData = new MsgSendData(
                gmimSendMessage.messageType,
                gmimSendMessage.content,
                gmimSendMessage.mentionedUsers,
                null,
                gmimSendMessage.ext,
                null
        );
        msgSendData.localExt = gmimSendMessage.localExt;

        return msgSendData;
    }

    public static GMIMMessage toGMMessage(IMMessage imMessage) {
        if (imMessage == null) {
            return null;
        }

        GMIMMessage gmimMessage = new GMIMMessage();
        gmimMessage.messageID = imMessage.uuid;
        gmimMessage.belongingConversationIdentifier = imMessage.conversationId;
        gmimMessage.sender = imMessage.sender;

        // Null or empty content leaves content null instead of being parsed. Gson fills an untyped
        // Map with numbers as Double, so 5 arrives as 5.0.
        if (!TextUtils.isEmpty(imMessage.content)) {
            gmimMessage.content = JsonHelper.gson.fromJson(imMessage.content, Map.class);
        }

        gmimMessage.messageType = imMessage.msgType;
        // Same ms-to-seconds truncation as the conversation timestamps.
        gmimMessage.createdAt = imMessage.createdAt / 1000;
        gmimMessage.status = imMessage.msgStatus;
        gmimMessage.serverMessageID = imMessage.msgId;
        gmimMessage.localExt = imMessage.localExt;
        gmimMessage.ext = imMessage.ext;
        gmimMessage.mentionedUsers = imMessage.getMentionIds();

        // Null when the message carries no basic user info.
        gmimMessage.senderProfile = toGMSenderProfile(imMessage.mIMBasicUserInfo);

        gmimMessage.recalled = imMessage.recalled;

        if (!TextUtils.isEmpty(imMessage.recalledContent)) {
            gmimMessage.recalledContent = JsonHelper.gson.fromJson(imMessage.recalledContent, Map.class);
        }

        gmimMessage.recallerRole = imMessage.recallerRole;
        gmimMessage.recallerUserID = imMessage.recallerUserID;

        return gmimMessage;
    }

    private static GMIMSenderProfile toGMSenderProfile(IMBasicUserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }

        GMIMSenderProfile gmimSenderProfile = new GMIMSenderProfile();
        gmimSenderProfile.senderNickName = userInfo.getNick_name();
        gmimSenderProfile.senderPortrait = userInfo.getPortrait();
        gmimSenderProfile.basicExtInfo = userInfo.getBasic_ext_info();
        return gmimSenderProfile;
    }

    /**
     * Null in gives null out, and an empty list gives an empty list. Each element is read
     * directly, so elements must be non-null.
     */
    public static List<IMConversationUserCount> toUserCounts(List<GMIMBroadCastRet> broadCastRets) {
        if (broadCastRets == null) {
            return null;
        }

        List<IMConversationUserCount> list = new ArrayList<>();
        for (GMIMBroadCastRet gmimBroadCastRet : broadCastRets) {
            IMConversationUserCount userCount = new IMConversationUserCount();
            userCount.conversationShortId = gmimBroadCastRet.conversationShortId;
            userCount.conversationType = gmimBroadCastRet.conversationType;
            userCount.count = gmimBroadCastRet.counter;
            list.add(userCount);
        }

        return list;
    }

    /**
     * Needs a non-null result; the same holds for toGMSendMessageRet and toGMBroadCastRet.
     */
    public static GMIMConversationOperationRet toGMConversationOperationRet(ConversationOpResult opResult) {
        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
        ret.status = opResult.status;
        ret.checkCode = opResult.checkCode;
        ret.checkMessage = opResult.checkMessage;
        ret.extraInfo = opResult.extraInfo;
        return ret;
    }

    public static GMIMSendMessageRet toGMSendMessageRet(MsgOpResult msgOpResult) {
        GMIMSendMessageRet ret = new GMIMSendMessageRet();
        ret.checkCode = msgOpResult.checkCode;
        ret.checkMessage = msgOpResult.checkMessage;
        ret.extraInfo = msgOpResult.extraInfo;
        ret.resultCode = msgOpResult.resultCode;
        return ret;
    }

    /**
     * Inverse of one toUserCounts step: counter and count carry the same value in either
     * direction.
     */
    public static GMIMBroadCastRet toGMBroadCastRet(IMConversationUserCount count) {
        GMIMBroadCastRet ret = new GMIMBroadCastRet();
        ret.conversationShortId = count.conversationShortId;
        ret.conversationType = count.conversationType;
        ret.counter = count.count;
        return ret;
    }
}
