/*
 * Converts between the IM layer's local models (conversations, messages, members, attachments,
 * errors, block lists, page data) and the public IM API models, and converts messages, attachments
 * and member counts back again. toIMConversation calls the message, core-info, setting-info and
 * member converters, and toIMMessage calls the attachment and sender-info converters, so one call
 * converts a whole conversation tree. Except for the block-user list, each list and map converter
 * returns null for null input and passes every element through its single-item converter. Recall
 * state travels through message ext keys, and error codes are mapped to result codes and described
 * as text. The remaining helpers read values out of a message's local ext.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IMConstants.GenericResultCode;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgOpResultCode;
import com.bytedance.ttgame.module.im.api.IMConstants.SharkMsgType;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBasicUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationCoreInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationSettingInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 类转换
 */
public class IMModelConverter2 {
  /**
   * Log tag used for every parse or JSON failure caught in this class.
   */
  private static final String TAG = IMModelConverter2.class.getSimpleName();
  /**
   * Ext key for the recaller's uid; getRecallUid reads it and putRecallExt writes it, so both
   * directions use the same key.
   */
  private static final String RECALL_UID_KEY = "s:recall_uid";

  /**
   * Copies the conversation's scalar fields and converts its nested last message, unread mentions,
   * core info, setting info and member; a null conversation gives null, and each nested converter
   * gives null for a missing part.
   */
  public static IMConversation toIMConversation(Conversation conversation) {
    if (conversation == null) return null;
    IMConversation imConversation = new IMConversation();
    imConversation.conversationId = conversation.getConversationId();
    imConversation.conversationShortId = conversation.getConversationShortId();
    imConversation.conversationType = conversation.getConversationType();
    imConversation.isMember = conversation.isMember();
    imConversation.memberCount = conversation.getMemberCount();
    imConversation.unreadCount = conversation.getUnreadCount();
    imConversation.updatedTime = conversation.getUpdatedTime();
    imConversation.minIndex = conversation.getMinIndex();
    imConversation.readIndex = conversation.getReadIndex();
    imConversation.lastMessageIndex = conversation.getLastMessageIndex();
    imConversation.lastMessageOrderIndex = conversation.getLastMessageOrderIndex();
    imConversation.ticket = conversation.getTicket();
    imConversation.inboxType = conversation.getInboxType();
    imConversation.hasMore = conversation.hasMore();
    imConversation.dissolved = conversation.isDissolved();
    imConversation.draftTime = conversation.getDraftTime();
    imConversation.draftContent = conversation.getDraftContent();
    imConversation.memberIds = conversation.getMemberIds();
    imConversation.lastMessage = toIMMessage(conversation.getLastMessage());
    imConversation.unreadSelfMentionedMessages = toIMMessages(conversation.getUnreadSelfMentionedMessages());
    imConversation.coreInfo = toIMConversationCoreInfo(conversation.getCoreInfo());
    imConversation.settingInfo = toIMConversationSettingInfo(conversation.getSettingInfo());
    imConversation.member = toIMMember(conversation.getMember());
    // When the conversation has no member record of its own, falls back to the single-chat member
    // whose uid equals IMBridge.userId; the first match wins, and no match leaves member null.
    if (imConversation.member == null && conversation.getSingleChatMembers() != null) {
      for (LocalMember localMember : conversation.getSingleChatMembers()) {
        if (localMember.getUid() == IMBridge.userId) {
          imConversation.member = toIMMember(localMember);
          break;
        }
      }
    }
    return imConversation;
  }

  /**
   * Field-by-field copy of the setting info; a null argument returns null so toIMConversation can
   * pass a missing part straight through.
   */
  public static IMConversationSettingInfo toIMConversationSettingInfo(ConversationSettingInfo conversationSettingInfo) {
    if (conversationSettingInfo == null) return null;
    IMConversationSettingInfo settingInfo = new IMConversationSettingInfo();
    settingInfo.conversationId = conversationSettingInfo.getConversationId();
    settingInfo.version = conversationSettingInfo.getVersion();
    settingInfo.stickTop = conversationSettingInfo.isStickTop();
    settingInfo.mute = conversationSettingInfo.isMute();
    settingInfo.favor = conversationSettingInfo.isFavor();
    settingInfo.ext = conversationSettingInfo.getExt();
    return settingInfo;
  }

  /**
   * Field-by-field copy of the core info, with the same null-in, null-out rule as the setting-info
   * converter.
   */
  public static IMConversationCoreInfo toIMConversationCoreInfo(ConversationCoreInfo conversationCoreInfo) {
    if (conversationCoreInfo == null) return null;
    IMConversationCoreInfo coreInfo = new IMConversationCoreInfo();
    coreInfo.conversationId = conversationCoreInfo.getConversationId();
    coreInfo.version = conversationCoreInfo.getVersion();
    coreInfo.name = conversationCoreInfo.getName();
    coreInfo.desc = conversationCoreInfo.getDesc();
    coreInfo.icon = conversationCoreInfo.getIcon();
    coreInfo.notice = conversationCoreInfo.getNotice();
    coreInfo.owner = conversationCoreInfo.getOwner();
    coreInfo.secOwner = conversationCoreInfo.getSecOwner();
    coreInfo.ext = conversationCoreInfo.getExt();
    return coreInfo;
  }

  /**
   * A null message gives null, which the list converters keep as a null entry.
   */
  public static IMMessage toIMMessage(LocalMessage message) {
    if (message == null) return null;
    IMMessage imMessage = new IMMessage();
    imMessage.uuid = message.getUuid();
    imMessage.msgId = message.getMsgId();
    imMessage.msgType = message.getMsgType();
    imMessage.conversationId = message.getConversationId();
    imMessage.conversationShortId = message.getConversationShortId();
    imMessage.conversationType = message.getConversationType();
    imMessage.sender = message.getSender();
    imMessage.secSender = message.getSecSender();
    imMessage.createdAt = message.getCreatedAt();
    imMessage.content = message.getContent();
    imMessage.index = message.getIndex();
    imMessage.orderIndex = message.getOrderIndex();
    imMessage.version = message.getVersion();
    imMessage.deleted = message.isDeleted();
    // svrEnabled is true only for server status 0; fromIMMessage writes it back as 0 or 1, so a
    // status of 2 comes back as 1.
    imMessage.svrEnabled = (message.getSvrStatus() == 0);
    imMessage.msgStatus = message.getMsgStatus();
    // Only read status 1 counts as read; fromIMMessage maps it back to 1 or 0, so any other status
    // comes back as 0.
    imMessage.read = (message.getReadStatus() == 1);
    imMessage.rowid = message.getRowId();
    imMessage.ext = message.getExt();
    imMessage.localExt = message.getLocalExt();
    imMessage.attachments = toIMAttachments(message.getAttachments());
    imMessage.recalled = message.isRecalled();
    // Recall role and uid are parsed from ext strings; a missing or unparsable value yields 0.
    imMessage.recallerRole = getRecallRole(message);
    imMessage.recallerUserID = getRecallUid(message);
    // For a recalled message the text moves to recalledContent and content is blanked, e.g.
    // content "hi" becomes content "" with recalledContent "hi"; fromIMMessage restores it.
    if (imMessage.recalled) {
      imMessage.recalledContent = imMessage.content;
      imMessage.content = "";
    }
    // toIMBasicUserInfo has no null guard, so the sender info is checked here; when it is absent,
    // mIMBasicUserInfo stays unset.
    if (null != message.getSenderInfo()) {
      imMessage.mIMBasicUserInfo = toIMBasicUserInfo(message.getSenderInfo());
    }
    return imMessage;
  }

  /**
   * An empty or absent value returns 0; a non-numeric one such as "abc" throws
   * NumberFormatException, which is logged and also gives 0.
   */
  private static long getRecallUid(LocalMessage message) {
    long recallUid = 0;
    try {
      String uid = message.getExtValue(RECALL_UID_KEY);
      if (!TextUtils.isEmpty(uid)) {
        recallUid = Long.parseLong(uid);
      }
    } catch (Exception e) {
      Timber.tag(TAG).e(e);
    }
    return recallUid;
  }

  /**
   * Same parse as getRecallUid but for the recall role key; putRecallExt writes both keys, so a
   * change here must match there.
   */
  private static long getRecallRole(LocalMessage message) {
    long recallRole = 0;
    try {
      String role = message.getExtValue("s:recall_role");
      if (!TextUtils.isEmpty(role)) {
        recallRole = Long.parseLong(role);
      }
    } catch (Exception e) {
      Timber.tag(TAG).e(e);
    }
    return recallRole;
  }

  /**
   * Inverse of toIMMessage: booleans go back to integer flags (deleted 1/0, svrStatus 0 when
   * enabled else 1, readStatus 1/0), and the ext map gets debug keys and recall markers before it
   * is set.
   */
  public static LocalMessage fromIMMessage(IMMessage imMessage) {
    if (imMessage == null) return null;
    LocalMessage message = new LocalMessage();
    message.setUuid(imMessage.uuid);
    message.setMsgId(imMessage.msgId);
    message.setMsgType(imMessage.msgType);
    message.setConversationId(imMessage.conversationId);
    message.setConversationShortId(imMessage.conversationShortId);
    message.setConversationType(imMessage.conversationType);
    message.setSender(imMessage.sender);
    message.setSecSender(imMessage.secSender);
    message.setCreatedAt(imMessage.createdAt);
    // A recalled IMMessage holds its text in recalledContent because toIMMessage blanked content,
    // so that field is the one written back.
    message.setContent(imMessage.recalled ? imMessage.recalledContent : imMessage.content);
    message.setIndex(imMessage.index);
    message.setOrderIndex(imMessage.orderIndex);
    message.setVersion(imMessage.version);
    message.setDeleted(imMessage.deleted ? 1 : 0);
    message.setSvrStatus(imMessage.svrEnabled ? 0 : 1);
    message.setMsgStatus(imMessage.msgStatus);
    message.setReadStatus(imMessage.read ? 1 : 0);
    message.setRowId(imMessage.rowid);
    // buildMessageExt runs first so that putRecallExt writes into the same map that is then set on
    // the message.
    Map<String, String> ext = buildMessageExt(imMessage);
    putRecallExt(imMessage, ext);
    message.setExt(ext);
    message.setLocalExt(imMessage.localExt);
    message.setAttachments(fromIMAttachments(imMessage.attachments));
    // Sender info is set only when present, which mirrors the null check in toIMMessage.
    if (imMessage.mIMBasicUserInfo != null) {
      message.setSenderInfo(new BasicUserInfo(
          imMessage.mIMBasicUserInfo.getPortrait(),
          imMessage.mIMBasicUserInfo.getNick_name(),
          imMessage.mIMBasicUserInfo.getBasic_ext_info()));
    }

    return message;
  }

  /**
   * Returns the IMMessage's own ext map when it has one, so the keys added below also appear on
   * that IMMessage; otherwise it returns a new HashMap. Outside debug mode the map comes back
   * untouched.
   */
  private static Map<String, String> buildMessageExt(IMMessage imMessage) {
    Map<String, String> ext = imMessage.ext != null ? imMessage.ext : new HashMap<String, String>();
    if (!IMBridge.isDebugMode) {
      return ext;
    }
    // Maps the conversation type to a shark message type: one-to-one to single, group to group,
    // and live and broadcast both to broadcast; any other type leaves msgType null, and that key
    // is then omitted.
    String msgType = null;
    if (imMessage.conversationType == IMConstants.ConversationType.ONE_TO_ONE_CHAT) {
      msgType = SharkMsgType.SHARK_MSG_TYPE_SINGLE;
    } else if (imMessage.conversationType == IMConstants.ConversationType.GROUP_CHAT) {
      msgType = SharkMsgType.SHARK_MSG_TYPE_GROUP;
    } else if (imMessage.conversationType == IMConstants.ConversationType.LIVE_CHAT ||
            imMessage.conversationType == IMConstants.ConversationType.BROADCAST_CHAT) {
      msgType = SharkMsgType.SHARK_MSG_TYPE_BROADCAST;
    }
    // These four keys are written without a null check, unlike the receiver open id and message
    // type below.
    ext.put("a:im_shark_server_id", IMBridge.deviceId);
    ext.put("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId());
    ext.put("a:im_shark_sender_role_id", IMBridge.appVersion);
    ext.put("a:im_shark_recv_role_id", imMessage.receiverRoleId);
    if (imMessage.receiverSDKOpenId != null) {
      ext.put("a:im_shark_recv_open_id", imMessage.receiverSDKOpenId);
    }
    if (msgType != null) {
      ext.put("a:im_shark_msg_type", msgType);
    }
    return ext;
  }

  /**
   * Writes the recall flag, uid and role only for recalled messages; a message that is not
   * recalled keeps any recall keys already in the map. Uid and role are stored as decimal strings,
   * e.g. 42 becomes "42", so getRecallUid and getRecallRole can parse them back.
   */
  private static void putRecallExt(IMMessage imMessage, Map<String, String> ext) {
    if (ext == null) {
      return;
    }
    if (imMessage.recalled) {
      ext.put("s:is_recalled", "true");
      ext.put(RECALL_UID_KEY, String.valueOf(imMessage.recallerUserID));
      ext.put("s:recall_role", String.valueOf(imMessage.recallerRole));
    }
  }

  /**
   * A null list gives null, and a null element becomes a null entry. The CopyOnWriteArrayList
   * result can be iterated while another thread adds to it.
   */
  public static List<IMMessage> toIMMessages(List<LocalMessage> messages) {
    if (messages == null) return null;
    List<IMMessage> imMessages = new CopyOnWriteArrayList<>();
    for (LocalMessage message : messages) {
      imMessages.add(toIMMessage(message));
    }
    return imMessages;
  }

  /**
   * The uid goes through the IMMember constructor; the remaining fields are plain copies.
   */
  public static IMMember toIMMember(LocalMember localMember) {
    if (localMember == null) return null;
    IMMember imMember = new IMMember(localMember.getUid());
    imMember.sortOrder = localMember.getSortOrder();
    imMember.role = localMember.getRole();
    imMember.alias = localMember.getAlias();
    imMember.conversationId = localMember.getConversationId();
    imMember.secUid = localMember.getSecUid();
    imMember.conversationType = localMember.getConversationType();
    return imMember;
  }

  /**
   * Keys are kept as given. ConcurrentHashMap rejects null keys and values, so a null key, or a
   * null Conversation (which converts to null), throws NullPointerException.
   */
  public static Map<String, IMConversation> toIMConversationMap(Map<String, Conversation> conversations) {
    if (conversations == null) return null;
    Map<String, IMConversation> imConversations = new ConcurrentHashMap<>();
    for (Map.Entry<String, Conversation> entry : conversations.entrySet()) {
      imConversations.put(entry.getKey(), toIMConversation(entry.getValue()));
    }
    return imConversations;
  }

  /**
   * Same pattern as toIMMessages: null in gives null out, and null elements become null entries.
   */
  public static List<IMMember> toIMMembers(List<LocalMember> localMembers) {
    if (localMembers == null) return null;
    List<IMMember> imMembers = new CopyOnWriteArrayList<>();
    for (LocalMember localMember : localMembers) {
      imMembers.add(toIMMember(localMember));
    }
    return imMembers;
  }

  /**
   * Each conversation goes through toIMConversation, so every entry carries its full nested tree.
   */
  public static List<IMConversation> toIMConversations(List<Conversation> conversationList) {
    if (conversationList == null) return null;
    List<IMConversation> imConversations = new CopyOnWriteArrayList<>();
    for (Conversation conversation : conversationList) {
      imConversations.add(toIMConversation(conversation));
    }
    return imConversations;
  }

  /**
   * The code is mapped to a generic result code, while the raw code survives in extraInfo, e.g.
   * -1017 gives code CONVERSATION_NOT_FOUND and extraInfo "origin code = -1017, im local
   * conversation not exist".
   */
  public static IMErrorInfo toIMErrorInfo(IMError imError) {
    if (imError == null) return null;
    IMErrorInfo imErrorInfo = new IMErrorInfo();
    imErrorInfo.code = mapErrorCode(imError.getCode());
    imErrorInfo.status = imError.getStatus();
    imErrorInfo.extraInfo = describeError(imError);
    imErrorInfo.checkCode = imError.getCheckCode();
    imErrorInfo.checkMsg = imError.getCheckMsg();
    return imErrorInfo;
  }

  /**
   * Always starts with the raw code. An unlisted code of -1000 or below, such as -1005, ends at
   * the prefix "origin code = -1005, ". imError must be non-null, since there is no guard here.
   */
  public static String describeError(IMError imError) {
    String msg = "origin code = " + imError.getCode() + ", ";
    // Only local SDK error codes get a fixed description; others use the server message
    if (imError.getCode() > -1000) {
      return msg + imError.getMessage();
    }

    switch (imError.getCode()) {
      case -1000:
        msg += "im http fail";
        break;
      case -1001:
        msg += "im not online";
        break;
      case -1017:
        msg += "im local conversation not exist";
        break;
      case -1006:
        msg += "im ws not connect";
        break;
      case -1003:
        msg += "im send request retry fail.";
        break;
      case -1002:
        msg += "im send request time out.";
        break;
      case -1015:
        msg += "im illegal parameters";
        break;
      case -1013:
        msg += "im token is null";
        break;
      case -1014:
        msg += "im network not available";
        break;
      case -1019:
        msg += "im invalid http host";
        break;
      case -1011:
        msg += "im get uid fail";
        break;
      case -1010:
        msg += "im get message fail";
        break;
      case -1009:
        msg += "im send message fail";
        break;
      case -1016:
        msg += "im create conversation already exist";
        break;
      case -1018:
        msg += "im already getting conversation info";
        break;
      case -2001:
        msg += "im encode request message fail";
        break;
      case -2002:
        msg += "im encode request data invalid";
        break;
      case -2003:
        msg += "im decore ws message fail";
        break;
      case -2004:
        msg += "im encode request message too large";
        break;
      case -3001:
        msg += "im db insert fail";
        break;
      default:
        break;
    }
    return msg;
  }

  /**
   * Only five codes get a specific result: -1015, -1013, -1019 and -2002 map to
   * ILLEGAL_PARAMETERS, and -1017 maps to CONVERSATION_NOT_FOUND. Every other code, including 0
   * and positive ones, maps to OTHER_ERROR.
   */
  private static int mapErrorCode(int code) {
    switch (code) {
      case -1015:
      case -1013:
      case -1019:
      case -2002:
        return GenericResultCode.ILLEGAL_PARAMETERS;
      case -1017:
        return GenericResultCode.CONVERSATION_NOT_FOUND;
      default:
        return GenericResultCode.OTHER_ERROR;
    }
  }

  /**
   * Builds an error straight from a caller's result code and text without going through
   * mapErrorCode; status and the check fields keep their defaults.
   */
  public static IMErrorInfo buildErrorInfo(int code, String msg) {
    IMErrorInfo imErrorInfo = new IMErrorInfo();
    imErrorInfo.code = code;
    imErrorInfo.extraInfo = msg;
    return imErrorInfo;
  }

  /**
   * Field-by-field copy; fromIMAttachment copies the same twelve fields back, so a field added
   * here must be added there too.
   */
  public static IMAttachment toIMAttachment(Attachment attachment) {
    if (attachment == null) return null;
    IMAttachment imAttachment = new IMAttachment();
    imAttachment.msgUuid = attachment.getMsgUuid();
    imAttachment.localPath = attachment.getLocalPath();
    imAttachment.remoteUrl = attachment.getRemoteUrl();
    imAttachment.length = attachment.getLength();
    imAttachment.type = attachment.getType();
    imAttachment.index = attachment.getIndex();
    imAttachment.uploadProgress = attachment.getUploadProgress();
    imAttachment.ext = attachment.getExt();
    imAttachment.status = attachment.getStatus();
    imAttachment.hash = attachment.getHash();
    imAttachment.displayType = attachment.getDisplayType();
    imAttachment.mimeType = attachment.getMimeType();
    return imAttachment;
  }

  /**
   * Unlike the other converters, this one has no null check and needs a non-null page; a null user
   * list still yields an empty list rather than null.
   */
  public static IMBlockListInfo toIMBlockListInfo(BlockListPage blockListPage) {
    IMBlockListInfo blockListInfo = new IMBlockListInfo();
    blockListInfo.hasMore = blockListPage.hasMore;
    blockListInfo.nextCursor = blockListPage.nextCursor;
    blockListInfo.userList = toIMBlockUsers(blockListPage.userList);
    return blockListInfo;
  }

  /**
   * Only createTime and userId are carried over; the result is a plain ArrayList, empty when
   * userList is null.
   */
  private static List<IMBlockUserInfo> toIMBlockUsers(List<BlockUserData> userList) {
    List<IMBlockUserInfo> blockUserInfos = new ArrayList<>();
    if (userList != null) {
      for (BlockUserData blockUserData : userList) {
        IMBlockUserInfo blockUserInfo = new IMBlockUserInfo();
        blockUserInfo.createTime = blockUserData.createTime;
        blockUserInfo.userId = blockUserData.userId;
        blockUserInfos.add(blockUserInfo);
      }
    }
    return blockUserInfos;
  }

  /**
   * A null list gives null; each element, null included, goes through toIMAttachment.
   */
  public static List<IMAttachment> toIMAttachments(List<Attachment> attachments) {
    if (attachments == null) return null;
    List<IMAttachment> imAttachments = new CopyOnWriteArrayList<>();
    for (Attachment attachment : attachments) {
      imAttachments.add(toIMAttachment(attachment));
    }
    return imAttachments;
  }

  /**
   * No null guard: basicUserInfo must be non-null, which toIMMessage checks before it calls this.
   */
  public static IMBasicUserInfo toIMBasicUserInfo(BasicUserInfo basicUserInfo) {
    return new IMBasicUserInfo(basicUserInfo.getPortrait(),
            basicUserInfo.getNickName(),
            basicUserInfo.getBasicExtInfo());
  }

  public static Attachment fromIMAttachment(IMAttachment imAttachment) {
    if (imAttachment == null) return null;
    Attachment attachment = new Attachment();
    attachment.setMsgUuid(imAttachment.msgUuid);
    attachment.setLocalPath(imAttachment.localPath);
    attachment.setRemoteUrl(imAttachment.remoteUrl);
    attachment.setLength(imAttachment.length);
    attachment.setType(imAttachment.type);
    attachment.setIndex(imAttachment.index);
    attachment.setUploadProgress(imAttachment.uploadProgress);
    attachment.setExt(imAttachment.ext);
    attachment.setStatus(imAttachment.status);
    attachment.setHash(imAttachment.hash);
    attachment.setDisplayType(imAttachment.displayType);
    attachment.setMimeType(imAttachment.mimeType);
    return attachment;
  }

  /**
   * Inverse of toIMAttachments with the same null handling.
   */
  public static List<Attachment> fromIMAttachments(List<IMAttachment> imAttachments) {
    if (imAttachments == null) return null;
    List<Attachment> attachments = new CopyOnWriteArrayList<>();
    for (IMAttachment imAttachment : imAttachments) {
      attachments.add(fromIMAttachment(imAttachment));
    }
    return attachments;
  }

  /**
   * Stores the uids as one comma-joined string under the mentioned-users ext key and returns the
   * same message; a null or empty list leaves the message untouched. The message must already have
   * an ext map, because put is called on getExt() directly.
   */
  public static LocalMessage withMentionedUsers(LocalMessage message, List<Long> uids) {
    if (uids == null || uids.isEmpty()) {
      return message;
    }
    message.getExt().put("s:mentioned_users", StringUtils.join(uids, ","));
    return message;
  }

  /**
   * Send-path variant: -1015, -3001 and -1017 get MsgOpResultCode values, and every other code
   * falls through to mapErrorCode, so -1013, for example, comes back as
   * GenericResultCode.ILLEGAL_PARAMETERS.
   */
  public static int mapSendErrorCode(int error) {
    switch (error) {
      case -1015:
        return MsgOpResultCode.INVALID_PARAM;
      case -3001:
        return MsgOpResultCode.DB_ERROR;
      case -1017:
        return MsgOpResultCode.CONVERSATION_NOT_FOUND;
      default:
        return mapErrorCode(error);
    }
  }

  /**
   * Negates -3, -2 and -1 to 3, 2 and 1; every other status, positive ones included, becomes 0.
   */
  public static int mapStatusCode(int status) {
    switch (status) {
      case -3:
        return 3;
      case -2:
        return 2;
      case -1:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * Parses the send-response check code from local ext. A null message, no local ext, an empty
   * value or non-numeric text all give 0; non-numeric text is also logged.
   */
  public static long getSendCheckCode(LocalMessage message) {
    if (message == null || message.getLocalExt() == null) {
      return 0;
    }
    String checkCode = message.getLocalExt().get("s:send_response_check_code");
    if (TextUtils.isEmpty(checkCode)) {
      return 0;
    }
    long checkCodeL = 0;
    try {
      checkCodeL = Long.parseLong(checkCode);
    } catch (Exception e) {
      Timber.tag(TAG).e(e);
    }
    return checkCodeL;
  }

  /**
   * Returns the same entry as getSendCheckCode but unparsed. Like the two lookups below, it gives
   * null when the message, its local ext or the key is absent.
   */
  public static String getSendResponseCheckCode(LocalMessage message) {
    if (message == null || message.getLocalExt() == null) {
      return null;
    }
    return message.getLocalExt().get("s:send_response_check_code");
  }

  public static String getLogId(LocalMessage message) {
    if (message == null || message.getLocalExt() == null) {
      return null;
    }
    return message.getLocalExt().get("s:log_id");
  }

  public static String getSendResponseExtraMsg(LocalMessage message) {
    if (message == null || message.getLocalExt() == null) {
      return null;
    }
    return message.getLocalExt().get("s:send_response_extra_msg");
  }

  /**
   * Uses the same code mapping and description as toIMErrorInfo, packed into a conversation
   * result; the error's status is not carried over.
   */
  public static ConversationOpResult toConversationOpResult(IMError imError) {
    if (imError == null) {
      return null;
    }
    return new ConversationOpResult(mapErrorCode(imError.getCode()), imError.getCheckCode(), imError.getCheckMsg(), describeError(imError));
  }

  /**
   * Entries with a null key are skipped, and a null value makes JSONObject.put remove that key
   * rather than store JSON null. An exception from put, such as for a non-finite double, is logged
   * and ends the loop, so the returned object holds only the entries put before it.
   */
  public static JSONObject toJson(Map<String, Object> data) {
    if (data == null) {
      return null;
    }
    JSONObject params = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        if (entry == null) {
          continue;
        }
        if (entry.getKey() == null) {
          continue;
        }
        params.put(entry.getKey(), entry.getValue());
      }
    } catch (Exception e) {
      Timber.tag(TAG).e(e);
    }
    return params;
  }

  /**
   * Keeps only the short id, type and member count; fromIMConversationUserCount rebuilds a
   * Conversation from the same three fields.
   */
  public static IMConversationUserCount toIMConversationUserCount(Conversation conversation) {
    if (conversation == null) {
      return null;
    }
    IMConversationUserCount imConversationUserCount = new IMConversationUserCount();
    imConversationUserCount.conversationShortId = conversation.getConversationShortId();
    imConversationUserCount.conversationType = conversation.getConversationType();
    imConversationUserCount.count = conversation.getMemberCount();
    return imConversationUserCount;
  }

  /**
   * A null list gives null; every element, null included, goes through toIMConversationUserCount,
   * so null entries stay null. The result is a plain ArrayList.
   */
  public static List<IMConversationUserCount> toIMConversationUserCounts(List<Conversation> conversations) {
    if (conversations == null) {
      return null;
    }
    List<IMConversationUserCount> imConversationUserCountList = new ArrayList<>();
    for (Conversation conversation : conversations) {
      imConversationUserCountList.add(toIMConversationUserCount(conversation));
    }
    return imConversationUserCountList;
  }

  /**
   * The Conversation produced carries only these three fields; all others keep their default
   * values.
   */
  public static Conversation fromIMConversationUserCount(IMConversationUserCount imConversationUserCount) {
    if (imConversationUserCount == null) {
      return null;
    }
    Conversation conversation = new Conversation();
    conversation.setConversationShortId(imConversationUserCount.conversationShortId);
    conversation.setConversationType(imConversationUserCount.conversationType);
    conversation.setMemberCount(imConversationUserCount.count);
    return conversation;
  }

  public static List<Conversation> fromIMConversationUserCounts(List<IMConversationUserCount> imConversationUserCounts) {
    if (imConversationUserCounts == null) {
      return null;
    }
    List<Conversation> conversations = new ArrayList<>();
    for (IMConversationUserCount imConversationUserCount : imConversationUserCounts) {
      conversations.add(fromIMConversationUserCount(imConversationUserCount));
    }
    return conversations;
  }

  /**
   * Messages go through toIMMessages, so a null message list stays null; both cursors are copied
   * unchanged.
   */
  public static IMMsgPageData toIMMsgPageData(MessagePage data) {
    if (data == null) {
      return null;
    }
    IMMsgPageData imMsgPageData = new IMMsgPageData();
    imMsgPageData.messageList = toIMMessages(data.messageList);
    imMsgPageData.preCursor = data.preCursor;
    imMsgPageData.nextCursor = data.nextCursor;
    return imMsgPageData;
  }
}
