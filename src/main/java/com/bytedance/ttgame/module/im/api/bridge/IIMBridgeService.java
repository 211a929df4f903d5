package com.bytedance.ttgame.module.im.api.bridge;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * Bridge version of the IM service. Results arrive through GMRequestCallback rather than typed
 * listeners, and models use GM-prefixed classes. It needs no Context, unlike IIMService login, and
 * is set up through configIM. Conversation and message access goes by conversationID and index, in
 * the same pattern as IIMService.
 */
public interface IIMBridgeService extends IService {
    /**
     * 登录Im系统
     *
     * @param currentUid   当前登录游戏Uid
     * @param token        当前游戏Uid的token，需要使用方实现fetchToken接口获取
     * @param requestListener 登录结果监听
     */
    void loginIM(long currentUid, String token, GMRequestCallback requestListener);

    /**
     * 登出Im系统
     */
    void logoutIM();


    /**
     * 刷新当前原始Token
     */
    void refreshIMToken(String newToken);

    /**
     * Registers a token listener; pair each add with removeTokenListener using the same instance
     * to stop delivery.
     */
    void addTokenListener(TokenListener listener);

    /**
     * Unregisters a listener previously added with addTokenListener.
     */
    void removeTokenListener(TokenListener listener);

    /**
     * IM配置
     *
     * @param config
     */
    void configIM(GMIMConfig config);

    /**
     * Starts the conversation data source for the given inbox IDs and returns a string token for
     * that request, as initWithInboxes does in IIMService.
     */
    String initConversationDataSourceWithInboxes(List<Long> types);

    /**
     * 注册监听
     *
     * @param conversationType {@link GMIMConversationConfig}
     * @param observer         监听者
     */
    void registerConversationDataSourceObserver(String conversationType,
                                                IIMSimpleConversationObserver observer);

    /**
     * 取消注册监听
     *
     * @param conversationType {@link GMIMConversationConfig}
     * @param observer         监听者
     */
    void unregisterConversationDataSourceObserver(String conversationType,
                                                  IIMSimpleConversationObserver observer);

    /**
     * 获取同步的会话数量
     *
     * @param inboxId 收集箱，如果没指定传 {@link
     *                com.bytedance.ttgame.module.im.api.IMConstants.ConversationType}
     * @return 会话数量
     */
    int numberOfConversations(String inboxId);

    /**
     * 获取位置对应的会话
     *
     * @param position  对应会话在集合中位置
     * @param inboxType 收集箱id 可选，默认为 {@link com.bytedance.ttgame.module.im.api.IMConstants.ConversationType}
     * @return
     */
    GMIMConversation conversationAtIndex(String inboxType, int position);

    /**
     * 通过会话id及收集箱获取会话
     *
     * @param conversationID 会话id
     * @return
     */
    GMIMConversation getConversationWithID(String conversationID);

    /**
     * 更新会话信息，会自动判断会话是否已经刷新过
     *
     * @param conversationID 会话id
     * @param callback       更新修改
     */
    void updateCurrentIfNeeded(String conversationID, GMRequestCallback callback);

    /**
     * 更新群名
     *
     * @param conversationID
     * @param newName
     * @param callback
     */
    void setName(String conversationID, String newName, GMRequestCallback callback);

    /**
     * 创建会话
     *
     * @param participants     参会人员
     * @param conversationType 会话类型，{@link com.bytedance.ttgame.module.im.api.IMConstants.ConversationType}
     * @param inboxType        收集箱类型，{@link com.bytedance.ttgame.module.im.api.IMConstants.ConversationType}
     * @param extra            可选
     * @param callback         回调
     */
    void createConversationWithOtherParticipants(List<Long> participants,
                                                 int conversationType,
                                                 int inboxType,
                                                 String extra,
                                                 GMRequestCallback callback);

    /**
     * 删除会话
     *
     * @param conversationID
     * @param mode            {@link GMDeleteMsgMode}
     * @param callback           请求结果（会回调）
     */
    void deleteWithMode(String conversationID, int mode, GMRequestCallback callback);

    /**
     * 清除所有消息
     *
     * @param conversationId
     * @param callback 请求结果
     */
    void deleteAllMessages(String conversationId, GMRequestCallback callback);

    /**
     * 拉人
     *
     * @param conversationID     会话id
     * @param participants 人员id列表
     * @param extra        可选
     * @param callback     请求结果（会回调）
     */
    void addParticipants(String conversationID,
                         List<Long> participants,
                         Map<String, String> extra, GMRequestCallback callback);

    /**
     * 拉出指定人员
     *
     * @param conversationID     会话id
     * @param participants 人员列表
     * @param extra        可选
     * @param callback     请求结果
     */
    void removeParticipants(String conversationID,
                            List<Long> participants,
                            Map<String, String> extra,
                            GMRequestCallback callback);

    /**
     * 把自己从会话中去除
     *
     * @param conversationID
     * @param callback
     */
    void leaveConversation(String conversationID, GMRequestCallback callback);


    /**
     * 解散会话
     *
     * @param conversationID
     * @param callback       请求结果
     */
    void dismissConversation(String conversationID, GMRequestCallback callback);

    /**
     * 对某个参与者设置角色
     *
     * @param conversationID 会话id
     * @param participant    人员id
     * @param role           角色参考{@link GMIMMemberPermissionRole}
     * @param callback       请求结果
     */
    void setRoleForParticipant(String conversationID,
                               long participant,
                               int role,
                               GMRequestCallback callback);

    /**
     * 修改群昵称
     *
     * @param conversationID
     * @param participant
     * @param alias
     * @param callback
     */
    void setAliasForParticipant(String conversationID,
                                long participant,
                                String alias, GMRequestCallback callback);

    /**
     * 缓存草稿，不会发送
     *
     * @param conversationID 会话ID
     * @param content        草稿内容
     */
    void setDraft(String conversationID, String content);

    /**
     * Alarm off
     *
     * @param conversationID
     * @param isMute
     * @param callback
     */
    void setMute(String conversationID, boolean isMute, GMRequestCallback callback);

    /**
     * 进入会话
     *
     * @param conversationID 会话id
     * @param observer       会话监听者{@link GMIMLocalConversationObserver}
     */
    void userWillEnterCurrentConversation(String conversationID,
                                          IIMSimpleMessageObserver observer);

    /**
     * 获取群所有用户
     * @param conversationId
     * @param callback
     */
    void fetchConversationAllParticipants(String conversationId, GMRequestCallback callback);

    /**
     * 离开会话
     *
     * @param conversationID 会话id
     */
    void userWillExitCurrentConversation(String conversationID);

    /**
     * 将会话内所有消息置为已读
     *
     * @param conversationID 会话id
     */
    int markAllMessagesAsRead(String conversationID);

    /**
     *
     * @param conversationID  会话id
     * @param message         消息体
     * @param callback
     * @return  本地messageId
     */
    String sendMessage(String conversationID,
                    GMIMSendMessage message,
                    GMRequestCallback callback);

    /**
     * 重新发送
     *
     * @param conversationID 会话id
     * @param messageID      重发消息id
     */
    void resendMessage(String conversationID, String messageID, GMRequestCallback callback);

    /**
     * 通过本地消息id来获取，用于刷新
     *
     * @param conversationID 会话id
     * @param messageID      消息id
     */
    GMIMMessage getMessageWithID(String conversationID, String messageID);

    /**
     * 删除指定会话中的消息
     *
     * @param conversationID 会话id
     * @param messageID      消息id
     */
    void deleteMessageID(String conversationID, String messageID, GMRequestCallback callback);

    /**
     * 获取消息总数
     *
     * @param conversationID 会话id
     * @return
     */
    int numberOfMessages(String conversationID);

    /**
     * 根据索引获取消息
     *
     * @param conversationID 会话id
     * @param position       消息在列表中索引
     * @return
     */
    GMIMMessage messageAtIndex(String conversationID, int position);

    /**
     * 加载之前的消息
     *
     * @param conversationID 会话id
     */
    int loadOlderMessages(String conversationID, GMRequestCallback callback);

    /**
     * 加载新消息
     *
     * @param conversationID 会话id
     */
    int loadNewerMessages(String conversationID, GMRequestCallback callback);

    /**
     * Builds a text message to pass to sendMessage or broadCastSendMessage; it is not sent by this
     * call.
     */
    GMIMSendMessage constructTextMessage(String content);

    /**
     * Asynchronous form of constructImageMessageSync. The built message is delivered through the
     * callback instead of being returned.
     */
    void constructImageMessage(String path, int width, int height,
                               String mimeType, String url,
                               int thumbWidth, int thumbHeight, int previewWidth,
                               int previewHeight,
                               GMRequestCallback callback);

    /**
     * Builds an image message in one call. The size pairs are separate parameters (width/height,
     * thumbWidth/thumbHeight and previewWidth/previewHeight) and are not merged here.
     */
    GMIMSendMessage constructImageMessageSync(String path, int width, int height,
                                              String mimeType, String url,
                                              int thumbWidth, int thumbHeight,
                                              int previewWidth, int previewHeight);

    /**
     * Builds a voice message from a local file path; sending it is a separate step.
     */
    GMIMSendMessage constructVoiceMessage(String localPath);

    /**
     * Reads the text, image and voice ID parts from a received GMIMMessage; each getter applies to
     * the matching message type.
     */
    String getTextContent(GMIMMessage message);

    GMIMImage getImage(GMIMMessage message);

    String getVoiceId(GMIMMessage message);

    /**
     *  跳过直接发送，直接保存至db
     * @param message 消息构造类
     */
    GMIMSendMessage skipRealSendAndMarkAsSent(GMIMSendMessage message);

    /**
     * 撤回消息
     *
     * @param messageId
     * @param conversationID
     */
    void recallMessage(String conversationID, String messageId, GMRequestCallback callback);

    /**
     *  返回本地messageId
      */
    String broadCastSendMessage(GMIMSendMessage message,
                                int inboxType,
                                String receiverId,
                                GMRequestCallback callback);

    /**
     * Pulls broadcast messages in the given message ID range, with minMsgId and maxMsgId as
     * bounds; results arrive through the callback.
     */
    void loadNewBroadCastMessage(String conversationId,
                                 int lastSeq,
                                 long minMsgId,
                                 long maxMsgId,
                                 GMRequestCallback callback);

    /**
     * Requests user counts for the entries in the list within the given inbox.
     */
    void broadCastUserCounter(List<GMIMBroadCastRet> list, int inboxType,
                              GMRequestCallback callback);

    /**
     * Async queries for user info and block lists per inbox; each reports only through the
     * callback.
     */
    void fetchUserInfoInInbox(int inboxId,
                              long openId,
                              GMRequestCallback callback);

    void modifyUsersBlockList(int inboxType,
                              List<Long> list,
                              boolean isBlock,
                              GMRequestCallback callback);

    void fetchUserBlockStatusInInbox(int inboxId,
                                     long openId,
                                     GMRequestCallback callback);

    /**
     * sinceTime is used as the paging cursor for the block list.
     */
    void fetchBlockListUsersInInbox(int inboxType,
                                    long openId,
                                    int sinceTime,
                                    GMRequestCallback callback);
}
