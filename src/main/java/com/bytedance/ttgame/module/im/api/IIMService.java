package com.bytedance.ttgame.module.im.api;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * Entry point of the IM module, looked up as an IService. Many methods work on state held inside
 * the SDK: lists and conversations it returns are internal objects, not copies, so callers must
 * not modify them or keep them, and must read them on one thread. Several mutating calls note that
 * the conversationId can change after success, so an ID saved before such a call may no longer
 * resolve and should be fetched again from the callback or the conversation list. Deprecated
 * overloads remain only for compatibility and give no result callback, so new code should use the
 * variants that take an IMRequestListener or a simple observer.
 */
public interface IIMService extends IService {
    /**
     * 登录Im系统
     *
     * @param currentUid 当前登录游戏Uid
     * @param token      当前游戏Uid的token，需要使用方实现fetchToken接口获取
     * @deprecated 使用 {@link IIMService#login(Context, long, String, IMRequestListener)} 代替
     */
    @Deprecated
    void login(Context context, long currentUid, String token);

    /**
     * 登录Im系统
     *
     * @param currentUid   当前登录游戏Uid
     * @param token        当前游戏Uid的token，需要使用方实现fetchToken接口获取
     * @param imRequestListener 登录结果监听
     */
    void login(Context context, long currentUid, String token, IMRequestListener<Long> imRequestListener);

    /**
     * 兼容接口，用token构建AppConfig
     *
     * @param key   config key
     * @param value token
     * @param isPrd 是否为正式环境
     */
    void setConfig(String key, String value, boolean isPrd);

    /**
     * 兼容接口，用token构建AppConfig
     *
     * @param key   config key
     * @param value token
     * @param isPrd 是否为正式环境
     * @param area  region
     * @param subArea sub region
     */
    void setConfig(String key, String value, boolean isPrd, int area, int subArea);

    /**
     * Registers a listener for token events; each call adds this listener, and it stays until
     * removeTokenListener is called with the same instance.
     */
    void addTokenListener(TokenListener listener);

    /**
     * Removes a listener added with addTokenListener; the same instance must be passed, or it
     * keeps receiving events.
     */
    void removeTokenListener(TokenListener listener);

    /**
     * 登出Im系统
     */
    void logout();

    /**
     * 设置是否打LOG
     *
     * @param isOpen
     */
    void setLogOpen(boolean isOpen);

    /**
     * 用户通过setIMBehavior反拷对象给组件来通知事件
     */
    void setIMBehavior(IMBehavior behavior);

    /**
     * 获取当前登录用户ID
     *
     * @return
     */
    long getCurrentUid();

    /**
     * 获取当前配置appId
     * @return
     */
    int getAppId();

    /**
     * 刷新当前Token
     */
    void refreshToken(Context applicationContext, String newToken);

    /**
     * 连接Web Socket
     */
    void connectWebSocket(Context applicationContext);

    /**
     * 断开Web Socket
     */
    void disconnectWebSocket();

    /**
     * 逆序消息列表: 时间从新到旧
     */
    void setReverseMessageOrder(boolean reverse);

    /**
     * 是否开启逆向消息列表
     *
     * @return
     */
    boolean isReverseMessageOrder();

    /**
     * 注册全量的消息/会话监听，使用简单消息监听接口 {@link IIMService#registerConversationObserver(String, IIMSimpleConversationObserver)}
     *
     * @param imConversationObserver
     */
    void registerConversationObserver(IIMConversationObserver imConversationObserver);

    /**
     * 取消注册的消息/会话监听，使用简单消息监听接口 {@link IIMService#unregisterConversationObserver(String, IIMSimpleConversationObserver)}
     *
     * @param imConversationObserver
     */
    void unregisterConversationObserver(IIMConversationObserver imConversationObserver);

    /**
     * 注册全量的会话监听, inboxType属于{@link IMConstants.ConversationType}
     *
     * @param imConversationObserver
     */
    void registerConversationObserver(IIMSimpleConversationObserver imConversationObserver);

    /**
     * 取消注册的消息/会话监听
     *
     * @param imConversationObserver
     */
    void unregisterConversationObserver(IIMSimpleConversationObserver imConversationObserver);

    /**
     * 关注指定收集箱的会话监听
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     */
    void registerConversationObserver(String inboxType, IIMSimpleConversationObserver observer);

    /**
     * 取消注册指定收集箱的会话监听
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     */
    void unregisterConversationObserver(String inboxType, IIMSimpleConversationObserver observer);

    /**
     * 同步会话信息
     */
    void syncConversationList();

    /**
     * 添加多个收集箱的支持
     *
     * @param inboxs 接入多个收集箱
     * @return token 唯一标志该请求，可以用来排查问题
     */
    String initWithInboxes(List<Long> inboxs);

    /**
     * 获取会话列表
     *
     * @param needClone 是否需要深度clone一份数据
     * @return
     */
    List<IMConversation> getConversationList(boolean needClone);

    /**
     * 获取指定收集箱的所有会话列表
     * 初次访问会触发syncMessage，可能触发cmd 2100
     *
     * @return 直接返回collection内部的数据, 接口使用方需要注意线程安全
     */
    List<IMConversation> getConversationList(String inbox);

    /**
     * 获取指定会话的信息
     *
     * @param conversationId 会话Id
     * @return 引用会话SDK内部的数据, 接口使用方需要注意线程安全
     */
    IMConversation getConversation(String conversationId);

    /**
     * 获取会话列表数量
     *
     * @return
     */
    int getConversationCount();

    /**
     * 获取对应收集箱中会话数量
     *
     * @return
     */
    int getConversationCount(String inbox);

    /**
     * 获取会话列表指定项目使用的Conversation对象, 默认是ConversationType中定义的收集箱
     * 请不要用接口返回的对象长期持有, 这里返回的对象是接口SDK内部使用的对象, 外部修改可能导致非预期后果
     * 如果外部要使用这些信息，请拷贝一份再用
     *
     * @param position
     * @return
     */
    IMConversation getConversationByPosition(int position);

    /**
     * 获取对应收集箱中会话
     * 请不要用接口返回的对象长期持有, 这里返回的对象是接口SDK内部使用的对象, 外部修改可能导致非预期后果
     * 如果外部要使用这些信息，请拷贝一份再用
     *
     * @return
     */
    IMConversation getConversationByPosition(String inbox, int position);

    /**
     * 存储会话草稿, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param draft
     */
    void saveDraft(String conversationId, String draft);

    /**
     * 设置会话为已读，改变会话状态
     *
     * @param conversationId
     */
    void markRead(String conversationId);

    /**
     * 更新会话的最新信息，触发拉取会话最新信息的运行，inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       操作结果的回调
     */
    void updateConversation(String conversationId, ConversationOpListener callback);

    /**
     * 修改会话名称，修改成功后使内存的信息不生效，conversationId会变化， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param conversationName 新的会话称号
     * @param callback         操作结果的回调
     */
    void setConversationName(String conversationId, String conversationName, ConversationOpListener callback);

    /**
     * 修改会话描述，修改成功后使内存的信息不生效，conversationId会变化， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param conversationDesc 新的会话描述
     * @param callback         操作结果的回调
     */
    void setConversationDesc(String conversationId, String conversationDesc, ConversationOpListener callback);

    /**
     * 修改会话图标地址，修改成功后使内存的信息不生效，conversationId会变化 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param iconUrl        新的会话图标地址
     * @param callback       操作结果的回调
     */
    void setConversationIcon(String conversationId, String iconUrl, ConversationOpListener callback);

    /**
     * 修改会话公告，修改成功后使内存的信息不生效，conversationId会变化 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param announcement   新的会话公告
     * @param callback       操作结果的回调
     */
    void setConversationNotice(String conversationId, String announcement, ConversationOpListener callback);

    /**
     * 创建会话，数据库建立完成后，才回调操作结果
     *
     * @param conversationType 会话类型
     * @param inboxType        收集箱唯一标识
     * @param members          非本人成员Id列表
     * @param callback         操作结果的回调，其中包括新的conversationId
     */
    void createConversation(int conversationType, int inboxType, List<Long> members, String ext, Map<String, String> extra,
                            ConversationOpListener callback);

    /**
     * 删除会话，会话成功后，刷新内存信息 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param deleteMsgList  会话的消息Id列表也需要同时删除
     * @param callback       操作结果的回调
     */
    void deleteConversation(String conversationId, boolean deleteMsgList, IMRequestListener<Boolean> callback);

    /**
     * 清理会话消息，会话成功后，刷新内存信息 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       操作结果的回调
     */
    void clearConversationMsg(String conversationId, IMRequestListener<Boolean> callback);

    /**
     * 加入成员，数据库建立完成后，才回调操作结果 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param memberIds      非本人成员Id列表
     * @param callback       操作结果的回调，其中包括成员的详细信息
     */
    void addMembers(String conversationId, List<Long> memberIds, Map<String, String> extra, IMRequestListener<List<IMMember>> callback);

    /**
     * 移除成员，数据库建立完成后，才回调操作结果 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param memberIds      非本人成员Id列表
     * @param callback       操作结果的回调，其中包括成员Id列表
     */
    void removeMembers(String conversationId, List<Long> memberIds, Map<String, String> extra, IMRequestListener<List<IMMember>> callback);

    /**
     * 离开群组，重新同步该群信息 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       操作结果的回调
     */
    void leaveConversation(String conversationId, ConversationOpListener callback);

    /**
     * 解散群组，该群会变为非活跃状态 inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       操作结果的回调
     */
    void dissolveConversation(String conversationId, ConversationOpListener callback);

    /**
     * 设置成员在群组中的角色，修改成功后使内存的信息不生效，conversationId会变化， inboxType属于
     * {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param memberId       成员Id
     * @param role           角色，目前群主: 1, 管理员: 2, 普通人: 0 {@link IMConstants.MemberRole}
     * @param callback       操作结果的回调
     */
    void setMemberRole(String conversationId, long memberId, int role, ConversationOpListener callback);

    /**
     * 设置群组中的成员别名(显示名称)，修改成功后使内存的信息不生效，conversationId会变化， inboxType属于
     * {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param memberId       成员Id
     * @param name           成员别名(显示名称)
     * @param callback       操作结果的回调
     */
    void setMemberName(String conversationId, long memberId, String name, ConversationOpListener callback);

    /**
     * 设置群组中的静音, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param mute           是否静音
     * @param callback       操作结果的回调
     */
    void setConversationMute(String conversationId, boolean mute, ConversationOpListener callback);

    /**
     * 获取群组中所有成员, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       群组所有成员的回调
     */
    void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> callback);

    /**
     * 设置群会话为已读, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     */
    void setConversationRead(String conversationId);

    /**
     * 进入某个群聊天, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param messageObserver 消息状态监听
     * @deprecated 用{@link #enterChatRoom(String, com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver)}代替
     */
    @Deprecated
    void enterChatRoom(String conversationId, IIMMessageObserver messageObserver);

    /**
     * 进入某个群聊天，inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param messageObserver 消息状态监听，简单消息状态监听，已取代 {@link IIMMessageObserver}
     */
    void enterChatRoom(String conversationId, IIMSimpleMessageObserver messageObserver);

    /**
     * 退出当前群聊天
     *
     * @param conversationId
     */
    void exitChatRoom(String conversationId);

    /**
     * 恢复当前的群聊天
     *
     * @param conversationId
     */
    void resumeChatRoom(String conversationId);

    /**
     * 停止当前的群聊天
     *
     * @param conversationId
     */
    void stopChatRoom(String conversationId);

    /**
     * 获取消息List的ReadOnly版本,请调用者不要在别的线程
     * 对该List进行增，删，改等操作，可以进行读取操作，
     * 如果需要transform这些数据，也可以通过Stream来进行处理
     * 刷新普通Chat消息列表,inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @return
     */
    List<IMMessage> getMessageList(String conversationId);

    /**
     * 拉取下一页最老的消息， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @deprecated 使用 {@link #loadOldMessages(String, IMRequestListener)}代替
     */
    @Deprecated
    void loadOldMessages(String conversationId);


    /**
     * 拉取下一页最老的消息
     * @param conversationId
     */
    void loadOldMessages(String conversationId, IMRequestListener<Boolean> requestListener);

    /**
     * 拉取下一页最新的消息， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @deprecated 使用 {@link #loadNewMessages(String, IMRequestListener)}
     */
    @Deprecated
    void loadNewMessages(String conversationId);

    /**
     * 拉取下一页最新的消息， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     */
    void loadNewMessages(String conversationId, IMRequestListener<Boolean> requestListener);

    /**
     * 获取最新消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       消息的回调
     */
    void getMessage(String conversationId, String messageId, IMRequestListener<IMMessage> callback);


    /**
     * 获取当前加载的消息的内容, inboxType属于 {@link IMConstants.ConversationType}
     * 要注意该接口在当前消息没有加载进来的时候，返回到的message实体可能为null，也可能不为null
     * 当其为null的时候，需要等待SDK主动回调
     *
     * @param conversationId
     * @param messageId      消息Id
     */
    IMMessage getLoadMessage(String conversationId, String messageId);

    /**
     * 发送消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param sendData 消息发送的所有元数据
     * @param callback       消息发送执行结果的回调
     * @return 返回本地生成的messageId，接口使用方要根据该messageId，来获取消息当前的状态
     */
    String sendMessage(String conversationId, MsgSendData sendData, MsgOpListener callback);


    /**
     * 构建{@link MsgOpListener}
     * 发送消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param callback       消息发送执行结果的回调
     * @return 返回本地生成的messageId, 接口使用方要根据该messageId, 来获取消息当前的状态
     */
    String sendMessage(String conversationId, IMMessage message, MediaMsgUploadListener mediaMsgUploadListener, MsgOpListener callback);


    /**
     * 根据MsgSendData添加消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param sendData 消息发送的所有元数据
     * @param callback       消息发送执行结果的回调
     * @return 返回本地生成的messageId, 接口使用方要根据该messageId, 来获取消息当前的状态
     */
    String addMessage(String conversationId, MsgSendData sendData, MsgOpListener callback);

    /**
     * 重新发送消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param messageId
     * @param callback       消息发送执行结果的回调
     */
    void resendMessage(String conversationId, String messageId, MsgOpListener callback);

    /**
     * 撤回消息, inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     * @param messageId
     * @param callback       消息发送执行结果的回调
     */
    void recallMessage(String conversationId, String messageId, IMRequestListener<IMMessage> callback);

    /**
     * 删除消息，从客户端本地删除该消息
     *
     * @param conversationId
     * @param messageId
     * @param callback
     */
    void deleteMessage(String conversationId, String messageId, MsgOpListener callback);

    /**
     * 获取会话消息总条数， inboxType属于 {@link IMConstants.ConversationType}
     *
     * @param conversationId
     */
    int getMessageCount(String conversationId);

    /**
     * 获取会话列表指定项目使用的Message对象
     *
     * @param position
     * @return
     */
    IMMessage getMessageByPosition(String conversationId, int position);

    /**
     * 获取messageId对应消息在会话列表中的最终位置
     *
     * @param messageId
     * @return
     */
    int getMessagePosition(String conversationId, String messageId);

    /**
     * 触发Conversation的消息盒子实际拉取
     *
     * @param conversationId
     */
    void initMessageList(String conversationId);

    /**
     * -------------------------广播消息定义开始--------------------------
     * 定义：
     * 广播消息是指发送到某一类型收集箱的消息，其目标群体是收集箱下所有用户或一个子群。
     * 发送广播消息时，接收者为收集箱下所有用户或一个子群，所以不需要指定具体的roleId或openId，
     * {@link MsgSendData#receiverOpenId} 和 {@link MsgSendData#receiverRoleId} 需要填0
     * 使用场景：适用于直播互动、社区跑马灯、集群邮件
     * -------------------------广播消息定义结束--------------------------
     */

    /**
     * 发送广播消息
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param msgSendData 消息发送的所有元数据
     * @param callback  消息发送执行结果的回调
     * @return 返回本地生成的messageId，接口使用方要根据该messageId，来获取消息当前的状态
     */
    String broadcastSendMessage(int inboxType, long conversationShortId, MsgSendData msgSendData, MsgOpListener callback);

    /**
     * 发送广播消息
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param callback  消息发送执行结果的回调
     * @return 返回本地生成的messageId，接口使用方要根据该messageId，来获取消息当前的状态
     */
    String broadcastSendMessage(int inboxType, IMMessage message, MediaMsgUploadListener mediaMsgUploadListener, MsgOpListener callback);

    /**
     * 拉取广播消息
     * 注意：SendData中的{@link MsgSendData#receiverOpenId} 和 {@link MsgSendData#receiverRoleId}会被忽略<br>
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param userId     用户Id，由于高效广播群体中，管理和维护群成员比低效且复杂，需要用户提供Id并传递给服务器
     * @param minMsgId   消息的增量Id，即该数字越大该广播消息是制造的越新
     * @param maxMsgId
     * @param callback   消息获取结果的回调，callback回调中将含有拉取到的新增广播消息
     */
    void broadcastRecvNewMessage(int inboxType, long userId, long minMsgId, long maxMsgId, IMRequestListener<IMMsgPageData> callback);


    /**
     * 用户计数
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param counts
     * @param callback   结果的回调，callback回调中将含有当前收集箱或子群的人数
     */
    void getUserCount(int inboxType, List<IMConversationUserCount> counts, IMRequestListener<List<IMConversationUserCount>> callback);

    /**
     * 获取单个用户信息
     * 优先从本地获取，如果没有走请求，异步返回结果
     * 注意：从cache中直接获取或者向CP发送getUserInfo请求后返回的是IMSimpleUserInfo，包括基础信息，而通过getUserInfoList发送请求则返回IMDetailUserInfo，包括全部（详细的包括公会名字、等级等）信息
     *
     * @param openId
     * @param callback 结果的回调
     */
    @Deprecated
    void getUserInfo(long openId, IMRequestListener<IMDetailUserInfo> callback);

    /**
     * 获取单个用户信息
     * 优先从本地获取，如果没有走请求，异步返回结果
     * 注意：从cache中直接获取或者向CP发送getUserInfo请求后返回的是{@link IMTiktokUserInfo}，包括基础信息，而通过fetchUserInfoInInbox发送请求则返回{@link IMDetailUserInfo}，包括更多的信息
     *
     * @param inboxId 收集箱, 默认是ConversationType中定义的收集箱
     * @param openId    用户openId
     * @param callback  结果的回调
     */
    void fetchUserInfoInInbox(int inboxId, long openId, IMRequestListener<IMDetailUserInfo> callback);


    /**
     * 修改当前用户对其他用户的屏蔽列表
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param openId 用户openId
     * @param callback 屏蔽列表的回调,失败则列表不变
     */
    void modifyUsersBlockList(int inboxType, List<Long> openId, boolean isBlock, IMRequestListener<List<Long>> callback);

    /**
     * 获取关于当前用户的屏蔽状态
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param openId 用户openId
     * @param callback 屏蔽列表的回调
     */
    void fetchUserBlockStatusInInbox(int inboxType, long openId, IMRequestListener<Boolean> callback);

    /**
     * 获取所有的被屏蔽用户
     *
     * @param inboxType 收集箱, 默认是ConversationType中定义的收集箱
     * @param openId 用户openId
     * @param sinceTime 分页
     * @param callback 屏蔽列表的回调
     */
    void fetchBlockListUsersInInbox(int inboxType, long openId, int sinceTime, IMRequestListener<IMBlockListInfo> callback);

}
