/*
 * Connects the game SDK's public IM interface to an internal IM core. At SDK init, IMService sets
 * up the core client and a WebSocket channel. After that, each public call is forwarded to shared
 * singletons such as ConversationListStore, ConversationOpManager, MessageModelRegistry,
 * MessageBroadcaster and UserBlockManager. Session state (user id, token, page sizes, debug flag,
 * message order) lives in static IMBridge fields: setConfig, login and refreshToken write them,
 * and the socket and message paths read them. Asynchronous results come back through
 * ResultCallback2 adapters, which use IMModelConverter2 to turn internal models and IMError into
 * public types; incoming socket frames flow back into IMCoreClient.dispatchPayload.
 */
package com.bytedance.ttgame.module.im;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants.GenericResultCode;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgOpResultCode;
import com.bytedance.ttgame.module.im.api.IMConstants.SharkMsgType;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;
import com.bytedance.ttgame.sdk.module.core.internal.InitHook;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import app.main.WsChannelManager;
import app.main.WsConnectConfig;
import app.main.WsConnectListener;
import app.main.ConnectEvent;
import app.optional.im.MemberFetcher;
import app.optional.im.ConversationOpManager;
import app.optional.im.ResultCallback;
import app.optional.im.AsyncTask;
import app.optional.im.AsyncExecutor;
import app.optional.im.JsonHelper;
import app.optional.im.IMLogger;
import app.optional.im.ComponentRegistry;
import app.optional.im.BlockListPage;
import app.optional.im.Conversation;
import app.optional.im.ConversationManager;
import app.optional.im.DraftManager;
import app.optional.im.CreateConversationParams;
import app.optional.im.IMError;
import app.optional.im.LocalMember;
import app.optional.im.LocalMessage;
import app.optional.im.MessageModel;
import app.optional.im.MessagePage;
import app.optional.im.UserInfoEntity;
import app.optional.im.UserBlockManager;
import app.optional.im.AttachmentUploadManager;
import app.optional.im.IMBridge;
import app.optional.im.ImInitializer;
import app.optional.im.ConversationListStore;
import app.optional.im.ConversationOpCallbackAdapter;
import app.optional.im.ConversationObserverRegistry;
import app.optional.im.MediaUploadTask;
import app.optional.im.MessageModelRegistry;
import app.optional.im.MessageObserverAdapter;
import app.optional.im.MessageSendCallback;
import app.optional.im.IMModelConverter2;
import app.optional.im.IMCoreClient;
import app.optional.im.IMConstants;
import app.optional.im.IMCoreConfig;
import app.optional.im.ResultCallback2;
import app.optional.im.MessageBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds no instance state besides the static tag. Every operation reads or writes IMBridge statics
 * and shared singletons, so separate instances of this class act on the same session.
 */
public class IMService implements IIMService, InitHook {
    /**
     * Simple class name, used as the Timber tag for every log line in this class.
     */
    private static final String TAG = IMService.class.getSimpleName();

    @Override
    public void onInit(Context context, @Nullable SdkConfig config) {
        // Only httpHost and, when non-null, the inbox list are copied from the SDK's IM config. A
        // null SdkConfig or a null imConfig leaves both at whatever IMCoreConfig starts with.
        IMCoreConfig imCoreConfig = new IMCoreConfig();
        if (config != null && config.imConfig != null) {
            imCoreConfig.httpHost = config.imConfig.httpHost;
            if (config.imConfig.inboxes != null) {
                imCoreConfig.inboxes = config.imConfig.inboxes;
            }
        }
        // Logging starts off regardless of the SDK config. setLogOpen can switch it on later by
        // editing the config object the core client returns from getConfig.
        imCoreConfig.logOpen = false;
        imCoreConfig.logLevel = 2;
        imCoreConfig.enabled = true;
        IMCoreClient.getInstance().init(context, imCoreConfig);
        // The callback attached here is the same object that getAppId later reads through
        // IMBridge.getCallback().
        IMCoreClient.getInstance().setCallback(IMBridge.getCallback());
        ComponentRegistry.register(new ImInitializer());

        IMLogger.log("im-g, onInit");
        // The WebSocket channel is initialized only when the context is an Application. With any
        // other Context no listener is registered here, so socket frames are not forwarded to the
        // core client by this class.
        if (context instanceof Application) {
            Timber.tag(TAG).d("WSMessageManager init");
            WsChannelManager.getInstance().init((Application) context, new WsConnectListener() {
                @Override
                public void onConnectEvent(ConnectEvent connectEvent, JSONObject connectJson) {
                    Timber.tag(TAG).d("onReceiveConnectEvent, connectEvent:" + connectEvent + ", connectJson:" + connectJson);
                }

                @Override
                public void onMessage(WsChannelMsg message) {
                    // Null frames are dropped. Other frames pass their payload encoding and raw
                    // payload, unchanged, to the core client's dispatcher.
                    if (message != null) {
                        // 透传给 IMCoreClient 分发
                        IMCoreClient.getInstance().dispatchPayload(
                                message.getPayloadEncoding(), message.getPayload());
                    }
                }
            });
        }
    }

    @Override
    public void setConfig(String version, String deviceId, boolean isDebugMode) {
        // Uses IMBridge.DEFAULT_PAGE_SIZE both for the first load of a message list and for each
        // later page.
        this.setConfig(version, deviceId, isDebugMode, IMBridge.DEFAULT_PAGE_SIZE, IMBridge.DEFAULT_PAGE_SIZE);
    }

    @Override
    public void setConfig(String version, String deviceId, boolean isDebugMode, int initialMessageCount, int messageCountPerPage) {
        IMLogger.log("im-g, setConfig, initialMessageCount:" + initialMessageCount + ", messageCountPerPage:" + messageCountPerPage);
        IMBridge.appVersion = version;
        IMBridge.deviceId = deviceId;
        IMBridge.isDebugMode = isDebugMode;
        // initialMessageCount becomes IMBridge.pageSize, which innerInitMessageList passes to
        // loadInitial; messageCountPerPage becomes pullLimit. Values are stored without range
        // checks. pageSize is read only when a message list is initialized, so lists already
        // loaded are not reloaded by this call.
        IMBridge.pageSize = initialMessageCount;
        IMBridge.pullLimit = messageCountPerPage;
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        // Listeners are kept in IMBridge's shared collection rather than on this instance, so any
        // IMService instance can add or remove them.
        IMBridge.tokenListeners.add(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        IMBridge.tokenListeners.remove(listener);
    }

    @Override
    public void login(Context context, long uid, String token) {
        // Delegates with a null completion. Failures are then visible only through
        // IMBridge.notifyLogin and the log.
        login(context, uid, token, null);
    }

    @Override
    public void login(final Context context, final long uid, final String token, IMRequestListener<Long> completion) {
        // Checks run in this order: core session info present, nonzero uid, nonempty token, not
        // already logged in. Each of the first three failures also calls notifyLogin(false, uid).
        // An already logged-in client only fails the completion and leaves the existing login
        // untouched.
        if (!isInited()) {
            Timber.tag(TAG).e("login failed, not inited yet");
            IMBridge.notifyLogin(false, uid);
            if (completion != null) {
                completion.onFailure(IMModelConverter2.buildErrorInfo(GenericResultCode.OTHER_ERROR, "login failed, not inited yet"));
            }
            return;
        }
        // Only zero is rejected here. connectWebSocket separately requires a positive uid and
        // returns early otherwise.
        if (uid == 0) {
            Timber.tag(TAG).e("login failed, uid=0");
            IMBridge.notifyLogin(false, uid);
            if (completion != null) {
                completion.onFailure(IMModelConverter2.buildErrorInfo(GenericResultCode.ILLEGAL_PARAMETERS, "login failed, uid=0"));
            }
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Timber.tag(TAG).e("login failed, token empty");
            IMBridge.notifyLogin(false, uid);
            if (completion != null) {
                completion.onFailure(IMModelConverter2.buildErrorInfo(GenericResultCode.ILLEGAL_PARAMETERS, "login failed, token empty"));
            }
            return;
        }
        if (IMCoreClient.getInstance().isLoggedIn()) {
            Timber.tag(TAG).d("login abort, already login");
            if (completion != null) {
                completion.onFailure(IMModelConverter2.buildErrorInfo(GenericResultCode.OTHER_ERROR, "login abort, already login"));
            }
            return;
        }
        IMLogger.log("im-g, login, uid:" + uid);
        Timber.tag(TAG).d("login, uid:" + uid);
        // uid and token are stored before prepare and connectWebSocket, because connectWebSocket
        // reads IMBridge.userId and IMBridge.sessionToken rather than these arguments. Reordering
        // would connect with the previous session's values.
        IMBridge.userId = uid;
        IMBridge.sessionToken = token;

        IMCoreClient.getInstance().prepare();

        // Success is reported right after the connect request is issued, without waiting on any
        // connection event.
        connectWebSocket(context);
        IMBridge.notifyLogin(true, uid);
        if (completion != null) {
            completion.onSuccess(uid);
        }
    }

    @Override
    public void logout() {
        // Core logout and clearing the cached conversation lists happen only while logged in. The
        // socket is disconnected either way, so a repeated call still just attempts the
        // disconnect.
        if (IMCoreClient.getInstance().isLoggedIn()) {
            IMLogger.log("im-g, logout");
            Timber.tag(TAG).d("logout");
            IMCoreClient.getInstance().logout();
            ConversationListStore.getInstance().clear();
        }

        disconnectWebSocket();
    }

    @Override
    public void setLogOpen(boolean logOpen) {
        // Both logOpen and logEnabled follow the flag. If the core has no config yet, only
        // IMLogger's debug switch changes.
        IMCoreConfig cfg = IMCoreClient.getInstance().getConfig();
        if (cfg != null) {
            cfg.logOpen = logOpen;
            cfg.logEnabled = logOpen;
        }
        IMLogger.setDebug(logOpen);
    }

    @Override
    public void setIMBehavior(IMBehavior behavior) {
        IMBridge.setBehavior(behavior);
    }

    @Override
    public long getCurrentUid() {
        // Reads the uid last stored by login. That happens only after all of login's checks pass.
        return IMBridge.userId;
    }

    @Override
    public int getAppId() {
        // The app id comes from the bridge callback attached to the core client in onInit.
        return IMBridge.getCallback().getAppId();
    }

    @Override
    public void refreshToken(final Context context, final String newToken) {
        // Without core session info the call is ignored entirely, and the new token is not stored
        // either.
        if (!isInited()) {
            Timber.tag(TAG).e("refreshToken, not inited yet");
            return;
        }
        IMLogger.log("im-g, refreshToken");
        Timber.tag(TAG).d("refreshToken");
        // The token is replaced first because connectWebSocket copies IMBridge.sessionToken into
        // the connect config. The socket is then closed and reopened, and only afterwards is the
        // core client asked to reconnect.
        IMBridge.sessionToken = newToken;
        disconnectWebSocket();
        connectWebSocket(context);
        IMCoreClient.getInstance().reconnect();
    }

    @Override
    public void connectWebSocket(Context context) {
        IMLogger.log("im-g, connectWebSocket");
        Timber.tag(TAG).d("connectWebSocket");
        // Returns early, without reporting anything to the caller, when the SDK has no IM config
        // or no positive uid has been stored. Before a successful login this call therefore does
        // nothing.
        IMConfig imConfig = getImConfig();
        if (imConfig == null) {
            Timber.tag(TAG).e("connectWebSocket, imConfig is null");
            return;
        }
        if (IMBridge.userId <= 0) {
            Timber.tag(TAG).e("connectWebSocket, uid <= 0");
            return;
        }

        // mIsBoe selects wsHostBoe over wsHost, and the chosen host becomes the only entry of the
        // URL list.
        String host = SdkCoreData.getInstance().getConfig().mIsBoe ? imConfig.wsHostBoe : imConfig.wsHost;

        WsConnectConfig config = new WsConnectConfig();
        // Install and device ids from the app log context go through safeString, so a null or
        // empty id is sent as the literal "unknown".
        config.installId = safeString(AppLogContext.getInstance().getInstallId());
        config.fpid = imConfig.fpid;
        config.aid = imConfig.aid;
        config.appKey = imConfig.appKey;
        config.urls = Collections.singletonList(host);
        config.deviceId = safeString(AppLogContext.getInstance().getServerDeviceId());
        config.token = IMBridge.sessionToken;
        // imConfig.aid is passed both as a separate argument and inside the config built above.
        WsChannelManager.getInstance().connect(context, imConfig.aid, config);
    }

    /**
     * Returns "unknown" for null or empty input and any other string unchanged.
     */
    private String safeString(String s) {
        return TextUtils.isEmpty(s) ? "unknown" : s;
    }

    @Override
    public void disconnectWebSocket() {
        IMLogger.log("im-g, disconnectWebSocket");
        Timber.tag(TAG).d("disconnectWebSocket");
        // Disconnect is requested only while the channel reports connected, so logout and
        // refreshToken can call this whatever the current socket state.
        if (WsChannelManager.getInstance().isConnected()) {
            WsChannelManager.getInstance().disconnect();
        }
    }

    @Override
    public void setReverseMessageOrder(boolean isReverse) {
        IMLogger.log("im-g, setReverseMessageOrder:" + isReverse);
        // Stored only in IMBridge. Nothing here reloads or reorders message lists that are already
        // open.
        IMBridge.isReverseMessageOrder = isReverse;
    }

    @Override
    public boolean isReverseMessageOrder() {
        return IMBridge.isReverseMessageOrder;
    }

    @Override
    public void registerConversationObserver(IIMConversationObserver observer) {
        IMLogger.log("im-g, registerConversationObserver");
        // Full observers go to ConversationObserverRegistry, while the simple observer overloads
        // below go to ConversationListStore, optionally keyed by a data source id.
        ConversationObserverRegistry.register(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMConversationObserver observer) {
        IMLogger.log("im-g, unregisterConversationObserver");
        ConversationObserverRegistry.unregister(observer);
    }

    @Override
    public void registerConversationObserver(IIMSimpleConversationObserver observer) {
        IMLogger.log("im-g, registerConversationObserver simple");
        // Registers with the list store's default observer set. The dataSourceId overloads below
        // register per data source instead.
        ConversationListStore.getInstance().addObserver(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMSimpleConversationObserver observer) {
        IMLogger.log("im-g, unregisterConversationObserver simple");
        ConversationListStore.getInstance().removeObserver(observer);
    }

    @Override
    public void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        IMLogger.log("im-g, registerConversationObserver simple with " + dataSourceId);
        ConversationListStore.getInstance().addObserver(dataSourceId, observer);
    }

    @Override
    public void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        IMLogger.log("im-g, unregisterConversationObserver simple with " + dataSourceId);
        ConversationListStore.getInstance().removeObserver(dataSourceId, observer);
    }

    @Override
    public void syncConversationList() {
        IMLogger.log("im-g, syncConversationList");
        // Only asks ConversationManager to sync. No result is returned to the caller from here.
        ConversationManager.getInstance().syncConversations();
    }

    @Override
    public String initWithInboxes(List<Long> inboxIds) {
        // Passes the inbox ids to the list store and returns the string it produces.
        return ConversationListStore.getInstance().initInboxes(inboxIds);
    }

    @Override
    public List<IMConversation> getConversationList(boolean sort) {
        // "dataSource_all" names the combined list. The no-argument getConversationCount and
        // getConversationByPosition overloads use the same key, so all three read one list.
        List<IMConversation> result = ConversationListStore.getInstance().getConversations(
                "dataSource_all", sort);
        IMLogger.log("im-g, getConversationList, dataSourceAll sort:" + sort + ", result:" + (result == null ? null : result.size()));
        return result;
    }

    @Override
    public List<IMConversation> getConversationList(String dataSourceId) {
        List<IMConversation> result = ConversationListStore.getInstance().getConversations(
                dataSourceId, true);
        IMLogger.log("im-g, getConversationList, dataSourceId:" + dataSourceId + ", result:" + (result == null ? null : result.size()));
        return result;
    }

    @Override
    public IMConversation getConversation(String conversationId) {
        IMLogger.log("im-g, getConversation:" + conversationId);
        // Looks the conversation up in ConversationManager, not in the list store, and converts it
        // to the public model. getConversationByPosition resolves each id through this method.
        return IMModelConverter2.toIMConversation(ConversationManager.getInstance().getConversation(conversationId));
    }

    @Override
    public int getConversationCount() {
        return getConversationCount("dataSource_all");
    }

    @Override
    public int getConversationCount(String dataSourceId) {
        int count = ConversationListStore.getInstance().getConversationCount(dataSourceId);
        IMLogger.log("im-g, getConversationCount:" + count + " in " + dataSourceId);
        return count;
    }

    @Override
    public IMConversation getConversationByPosition(int index) {
        return getConversationByPosition("dataSource_all", index);
    }

    @Override
    public IMConversation getConversationByPosition(String dataSourceId, int index) {
        // Positions index into the list store's id list, while the conversation itself is resolved
        // through getConversation.
        List<String> conversationIds = ConversationListStore.getInstance().getConversationIds(dataSourceId);
        // A missing or empty id list returns null; nothing is clamped in that case.
        if (conversationIds == null || conversationIds.isEmpty()) {
            IMLogger.log("im-g, getConversationByPosition, pos:" + index + ", dataSourceId:" + dataSourceId);
            return null;
        }
        // Out-of-range indexes are clamped, not rejected. With 3 ids, -1 reads position 0 and 5
        // reads position 2.
        if (index < 0) {
            index = 0;
        }
        if (index >= conversationIds.size()) {
            index = conversationIds.size() - 1;
        }
        IMConversation conversation = getConversation(conversationIds.get(index));
        // The logged position is the index after clamping.
        IMLogger.log("im-g, getConversationByPosition, pos:" + index + ", conversation:" + (conversation == null ? null : conversation.conversationId));
        return conversation;
    }

    @Override
    public void saveDraft(String conversationId, String content) {
        IMLogger.log("im-g, saveDraft:" + conversationId);
        // The argument order is reversed for DraftManager: content first, then the conversation
        // id.
        DraftManager.saveDraft(content, conversationId);
    }

    @Override
    public void markRead(String conversationId) {
        IMLogger.log("im-g, markRead:" + conversationId);
        ConversationManager.getInstance().markRead(conversationId);
    }

    @Override
    public void updateConversation(String conversationId, ConversationOpListener callback) {
        IMLogger.log("im-g, updateConversation:" + conversationId);
        // ConversationOpCallbackAdapter wraps the public listener for the op manager. This method
        // and the name, desc, icon, notice and mute setters all share that path.
        ConversationOpManager.getInstance().updateConversation(
                conversationId, new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void setConversationName(String conversationId, String name, ConversationOpListener callback) {
        ConversationOpManager.getInstance().setConversationName(
                conversationId, name, new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void setConversationDesc(String conversationId, String desc, ConversationOpListener callback) {
        ConversationOpManager.getInstance().setConversationDesc(
                conversationId, desc, new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void setConversationIcon(String conversationId, String iconUrl, ConversationOpListener callback) {
        ConversationOpManager.getInstance().setConversationIcon(
                conversationId, iconUrl, new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void setConversationNotice(String conversationId, String notice, ConversationOpListener callback) {
        ConversationOpManager.getInstance().setConversationNotice(
                conversationId, notice, new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void createConversation(int inboxType, int conversationType, List<Long> memberIds,
            String name, Map<String, String> map, ConversationOpListener callback) {
        // Member ids and the extras map are logged as JSON through JsonHelper.gson.
        IMLogger.log("im-g, createConversation, inbox:" + inboxType + ", convType:" + conversationType
                + ", ids:" + JsonHelper.gson.toJson(memberIds) + ", uniqueId:" + name + ", map:" + JsonHelper.gson.toJson(map));
        // 自动包含当前用户
        if (memberIds != null && !memberIds.contains(getCurrentUid())) {
            // A new list is made before the current uid is added, so the caller's list is never
            // modified and an unmodifiable list still works. For example, [5, 7] with current uid
            // 9 becomes [5, 7, 9], while [5, 9] passes through unchanged. A null list stays null.
            memberIds = new ArrayList<>(memberIds);
            memberIds.add(getCurrentUid());
        }
        CreateConversationParams params = new CreateConversationParams();
        params.inbox = inboxType;
        params.convType = conversationType;
        params.ids = memberIds;
        // The name argument is sent as the request's uniqueId, which is also how the log line
        // above labels it.
        params.uniqueId = name;
        params.extras = map;
        ConversationOpManager.getInstance().createConversation(params,
                new ConversationOpCallbackAdapter(callback));
    }

    @Override
    public void deleteConversation(String conversationId, boolean localOnly, final IMRequestListener<Boolean> callback) {
        IMLogger.log("im-g, deleteConversation:" + conversationId + ", localOnly:" + localOnly);
        // The internal String result is discarded; the listener only ever receives true on
        // success. Errors are converted with toIMErrorInfo.
        ConversationOpManager.getInstance().deleteConversation(conversationId, localOnly,
                new ResultCallback2<String>() {
                    @Override
                    public void onSuccess(String message) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
    }

    @Override
    public void clearConversationMsg(String conversationId, final IMRequestListener<Boolean> callback) {
        IMLogger.log("im-g, clearConversationMsg:" + conversationId);
        // The Boolean result from ConversationManager is passed through unchanged. A null listener
        // means both outcomes are ignored.
        ConversationManager.getInstance().clearMessages(conversationId,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
    }

    @Override
    public void addMembers(String conversationId, List<Long> members, Map<String, String> extra, final IMRequestListener<List<IMMember>> callback) {
        IMLogger.log("im-g, addMembers, conversationId:" + conversationId + ", ids:" + JsonHelper.gson.toJson(members) + ", map:" + JsonHelper.gson.toJson(extra));
        // The internal member list from the op manager is converted with toIMMembers before it
        // reaches the listener. removeMembers uses the same mapping.
        ConversationOpManager.getInstance().addMembers(conversationId, members,
                extra, new ResultCallback2<List<LocalMember>>() {
                    @Override
                    public void onSuccess(List<LocalMember> result) {
                        if (callback != null) {
                            callback.onSuccess(IMModelConverter2.toIMMembers(result));
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
    }

    @Override
    public void removeMembers(String conversationId, List<Long> members, Map<String, String> extra, final IMRequestListener<List<IMMember>> callback) {
        IMLogger.log("im-g, removeMembers, conversationId:" + conversationId + ", ids:" + JsonHelper.gson.toJson(members) + ", map:" + JsonHelper.gson.toJson(extra));
        ConversationOpManager.getInstance().removeMembers(conversationId, members,
                extra, new ResultCallback2<List<LocalMember>>() {
                    @Override
                    public void onSuccess(List<LocalMember> result) {
                        if (callback != null) {
                            callback.onSuccess(IMModelConverter2.toIMMembers(result));
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
    }

    @Override
    public void leaveConversation(String conversationId, final ConversationOpListener callback) {
        IMLogger.log("im-g, leaveConversation, conversationId:" + conversationId);
        // Success maps to ConversationOpResult(0) with a null second argument, and failures go
        // through toConversationOpResult. dissolve, setMemberRole and setMemberName use the same
        // pattern.
        ConversationOpManager.getInstance().leaveConversation(conversationId,
                new ResultCallback2<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (callback != null) {
                            callback.onResult(new ConversationOpResult(0), null);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onResult(IMModelConverter2.toConversationOpResult(error), null);
                        }
                    }
                });
    }

    @Override
    public void dissolveConversation(String conversationId, final ConversationOpListener callback) {
        IMLogger.log("im-g, dissolveConversation, conversationId:" + conversationId);
        // The true flag is passed through to dissolveConversation unchanged.
        ConversationOpManager.getInstance().dissolveConversation(conversationId, true,
                new ResultCallback2<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (callback != null) {
                            callback.onResult(new ConversationOpResult(0), null);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onResult(IMModelConverter2.toConversationOpResult(error), null);
                        }
                    }
                });
    }

    @Override
    public void setMemberRole(String conversationId, long uid, int newRole, final ConversationOpListener callback) {
        IMLogger.log("im-g, setMemberRole, conversationId:" + conversationId + ", id:" + uid + ", role:" + newRole);
        // The null fourth argument is passed as is. The updated member returned on success is not
        // forwarded to the listener.
        ConversationOpManager.getInstance().setMemberRole(conversationId, uid, newRole, null,
                new ResultCallback2<LocalMember>() {
                    @Override
                    public void onSuccess(LocalMember result) {
                        if (callback != null) {
                            callback.onResult(new ConversationOpResult(0), null);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onResult(IMModelConverter2.toConversationOpResult(error), null);
                        }
                    }
                });
    }

    @Override
    public void setMemberName(String conversationId, long uid, String name, final ConversationOpListener callback) {
        IMLogger.log("im-g, setMemberName, conversationId:" + conversationId + ", id:" + uid + ", name:" + name);
        // Same mapping as setMemberRole: the null argument is passed through, and the returned
        // member is dropped on success.
        ConversationOpManager.getInstance().setMemberName(conversationId, uid, name, null,
                new ResultCallback2<LocalMember>() {
                    @Override
                    public void onSuccess(LocalMember result) {
                        if (callback != null) {
                            callback.onResult(new ConversationOpResult(0), null);
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onResult(IMModelConverter2.toConversationOpResult(error), null);
                        }
                    }
                });
    }

    @Override
    public void setConversationMute(String conversationId, boolean mute, ConversationOpListener callback) {
        IMLogger.log("im-g, setConversationMute, conversationId:" + conversationId + ", mute:" + mute);
        ConversationOpManager.getInstance().setConversationMute(conversationId, mute,
                new ConversationOpCallbackAdapter(callback));
    }

    /**
     * Members are fetched on the async executor; a failed fetch reaches the listener's onFailure.
     */
    @Override
    public void getConversationMembers(final String conversationId, final IMRequestListener<List<IMMember>> callback) {
        IMLogger.log("im-g, getConversationMembers, conversationId:" + conversationId);
        // A null result list is the only failure signal here. Any non-null list, including an
        // empty one, is converted and reported as success.
        AsyncExecutor.execute(
                new AsyncTask<List<LocalMember>>() {
                    @Override
                    public List<LocalMember> call() {
                        return MemberFetcher.fetchMembers(conversationId);
                    }
                }, new ResultCallback<List<LocalMember>>() {
                    @Override
                    public void onResult(List<LocalMember> result) {
                        if (callback != null && result == null) {
                            callback.onFailure(IMModelConverter2.buildErrorInfo(GenericResultCode.OTHER_ERROR, "fetch members fail"));
                        } else if (callback != null) {
                            callback.onSuccess(IMModelConverter2.toIMMembers(result));
                        }
                    }
                });
    }


    @Override
    public void setConversationRead(String conversationId) {
        IMLogger.log("im-g, setConversationRead, conversationId:" + conversationId);
        // Goes through ConversationOpManager, whereas markRead goes through ConversationManager.
        ConversationOpManager.getInstance().markConversationRead(conversationId);
    }


    @Override
    public void enterChatRoom(String conversationId, IIMMessageObserver observer) {
        IMLogger.log("im-g, enterChatRoom, conversationId:" + conversationId);
        // The observer is attached before innerInitMessageList runs, so it is registered when the
        // initial load and refresh happen. A null model means nothing is attached or loaded, and
        // the caller is not told.
        MessageModel model = MessageModelRegistry.getOrCreateModel(conversationId);
        if (model != null) {
            model.addObserver(new MessageObserverAdapter(observer));
            innerInitMessageList(model);
        }
    }

    /**
     * 按初始消息数加载后刷新消息列表
     */
    private void innerInitMessageList(@NonNull MessageModel model) {
        // pageSize is the initialMessageCount given to setConfig, or DEFAULT_PAGE_SIZE through the
        // short overload. Every caller checks the model for null before calling.
        model.loadInitial(IMBridge.pageSize);
        model.refresh();
    }

    @Override
    public void enterChatRoom(String conversationId, IIMSimpleMessageObserver observer) {
        IMLogger.log("im-g, enterChatRoom simple, conversationId:" + conversationId);
        // Same flow as the full-observer overload, with the simple observer wrapped in
        // MessageObserverAdapter.
        MessageModel model = MessageModelRegistry.getOrCreateModel(conversationId);
        if (model != null) {
            model.addObserver(new MessageObserverAdapter(observer));
            innerInitMessageList(model);
        }
    }

    @Override
    public void exitChatRoom(String conversationId) {
        IMLogger.log("im-g, exitChatRoom, conversationId:" + conversationId);
        // exitChatRoom, resumeChatRoom and stopChatRoom map to destroyModel, resumeModel and
        // pauseModel on the registry's model for this id.
        MessageModelRegistry.destroyModel(conversationId);
    }

    @Override
    public void resumeChatRoom(String conversationId) {
        IMLogger.log("im-g, resumeChatRoom, conversationId:" + conversationId);
        MessageModelRegistry.resumeModel(conversationId);
    }

    @Override
    public void stopChatRoom(String conversationId) {
        IMLogger.log("im-g, stopChatRoom, conversationId:" + conversationId);
        MessageModelRegistry.pauseModel(conversationId);
    }

    @Override
    public List<IMMessage> getMessageList(String conversationId) {
        // Returns the registry's list as is. The log shows null rather than a size when there is
        // no list.
        List<IMMessage> result = MessageModelRegistry.getIMMessages(conversationId);
        IMLogger.log("im-g, getMessageList, conversationId:" + conversationId + ", messages:" + (result == null ? null : result.size()));
        return result;
    }

    @Override
    public void loadOldMessages(String conversationId) {
        IMLogger.log("im-g, loadOldMessages, conversationId:" + conversationId);
        // The status code returned by the registry is ignored in this overload; the overload with
        // a listener reports it.
        MessageModelRegistry.loadOlderMessages(conversationId);
    }

    @Override
    public void loadOldMessages(String conversationId, final IMRequestListener<Boolean> callback) {
        IMLogger.log("im-g, loadOldMessages, conversationId:" + conversationId);
        // 0 means success. Any other code becomes the error code with an empty message; for
        // example, a registry code of 3 reaches onFailure as code 3.
        int code = MessageModelRegistry.loadOlderMessages(conversationId);
        if (callback != null) {
            if (code == 0) {
                callback.onSuccess(true);
            } else {
                callback.onFailure(IMModelConverter2.buildErrorInfo(code, ""));
            }
        }
    }

    @Override
    public void loadNewMessages(String conversationId) {
        IMLogger.log("im-g, loadNewMessages, conversationId:" + conversationId);
        MessageModelRegistry.loadNewerMessages(conversationId);
    }

    @Override
    public void loadNewMessages(String conversationId, final IMRequestListener<Boolean> callback) {
        IMLogger.log("im-g, loadNewMessages, conversationId:" + conversationId);
        // Same code-to-result mapping as loadOldMessages, applied to loading newer messages.
        int code = MessageModelRegistry.loadNewerMessages(conversationId);
        if (callback != null) {
            if (code == 0) {
                callback.onSuccess(true);
            } else {
                callback.onFailure(IMModelConverter2.buildErrorInfo(code, ""));
            }
        }
    }

    @Override
    public void getMessage(String conversationId, String uuid, final IMRequestListener<IMMessage> callback) {
        IMLogger.log("im-g, getMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        // Fetches through the registry asynchronously, unlike getLoadMessage, which only looks in
        // the loaded list.
        MessageModelRegistry.fetchMessage(conversationId, uuid, new ResultCallback2<LocalMessage>() {
            @Override
            public void onSuccess(LocalMessage result) {
                if (callback != null) {
                    callback.onSuccess(IMModelConverter2.toIMMessage(result));
                }
            }

            @Override
            public void onFailure(IMError error) {
                if (callback != null) {
                    callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                }
            }
        });
    }

    @Override
    public IMMessage getLoadMessage(String conversationId, String uuid) {
        // Synchronous lookup among the messages already held by the registry for this
        // conversation.
        return IMModelConverter2.toIMMessage(MessageModelRegistry.findMessage(conversationId, uuid));
    }

    @Override
    public String sendMessage(String conversationId, MsgSendData msgSendData, MsgOpListener callback) {
        // constructMessage validates the input and reports failures to the listener itself, so a
        // null result is only logged and returned here.
        LocalMessage localMessage = constructMessage(conversationId, msgSendData, callback);
        if (localMessage == null) {
            IMLogger.log("im-g, sendMessage construct get msg == null, conversationId:" + conversationId);
            return null;
        }
        // Skip-real-send messages are only stored locally. addMessage runs constructMessage again
        // from msgSendData, and the uuid it returns is the one handed back, so the message built
        // above is not used on this path.
        if (msgSendData.isSkipRealSend()) {
            return addMessage(conversationId, msgSendData, callback);
        }
        return sendMessage(conversationId, localMessage, msgSendData.mediaMsgUploadListener, callback);
    }

    @Override
    public String sendMessage(String conversationId, IMMessage msgInfo,
                            MediaMsgUploadListener mediaCallback, MsgOpListener callback) {
        // Converts the public message to the internal form. A failed conversion returns null
        // without calling the listener.
        LocalMessage localMessage = IMModelConverter2.fromIMMessage(msgInfo);
        if (localMessage == null) {
            IMLogger.log("im-g, sendMessage convert get msg == null, conversationId:" + conversationId);
            return null;
        }
        return sendMessage(conversationId, localMessage, mediaCallback, callback);
    }

    private String sendMessage(final String conversationId, final LocalMessage localMessage,
                            final MediaMsgUploadListener mediaCallback, final MsgOpListener callback) {
        if (localMessage == null) {
            return null;
        }
        IMLogger.log("im-g, sendMessage, conversationId:" + conversationId + ", uuid:" + localMessage.getUuid());

        // One callback instance serves both the direct send and the send that happens after
        // upload.
        final MessageSendCallback sendCallback = new MessageSendCallback(localMessage, callback);
        List<?> attachments = localMessage.getAttachments();
        // A null or empty attachment list sends at once. Otherwise the message is stored locally
        // first, then the upload is queued and started, and the send happens in the task's onSend.
        if (attachments == null || attachments.isEmpty()) {
            // 无附件，直接发送
            MessageModel.send(localMessage, sendCallback);
        } else {
            // 有附件：先本地添加，再上传附件，上传完成后发送
            MessageModel.addLocalMessage(localMessage, new ResultCallback2<LocalMessage>() {
                @Override
                public void onSuccess(LocalMessage message) {
                    Conversation conversation = ConversationManager.getInstance()
                            .getConversation(conversationId);
                    // The conversation is needed for its inbox type. If it is null, nothing is
                    // queued and the listener is not called here.
                    if (conversation != null) {
                        AttachmentUploadManager.getInstance().enqueue(
                                new MediaUploadTask(mediaCallback, localMessage, new MediaUploadTask.Callback() {
                                    @Override
                                    public void onUploaded(LocalMessage message) {
                                        // After upload the stored message is updated through
                                        // MessageModel.markUploaded before the task calls onSend.
                                        MessageModel.markUploaded(message);
                                    }

                                    @Override
                                    public void onSend(LocalMessage message) {
                                        MessageModel.send(message, sendCallback);
                                    }
                                }));
                        // The upload is started only after the task is enqueued, using the
                        // conversation's inbox type.
                        AttachmentUploadManager.getInstance().startUpload(
                                conversation.getInboxType(), localMessage);
                    }
                }

                @Override
                public void onFailure(IMError error) {
                    if (callback != null) {
                        // A failed local insert is reported as DB_ERROR, together with the public
                        // form of the unsent message.
                        callback.onResult(new MsgOpResult(MsgOpResultCode.DB_ERROR, 0, "add message failed"), IMModelConverter2.toIMMessage(localMessage));
                    }
                }
            });
        }
        // The uuid is returned right away. Send and upload results arrive later through the
        // listener.
        return localMessage.getUuid();
    }

    @Override
    public String addMessage(String conversationId, MsgSendData msgSendData, MsgOpListener callback) {
        LocalMessage localMessage = constructMessage(conversationId, msgSendData, callback);
        if (localMessage == null) {
            IMLogger.log("im-g, addMessage construct get msg == null, conversationId:" + conversationId);
            return null;
        }
        IMLogger.log("im-g, addMessage, conversationId:" + conversationId + ", uuid:" + localMessage.getUuid());
        // The message is only inserted locally. The listener is wrapped in MessageSendCallback,
        // the same way as for a real send.
        MessageModel.addLocalMessage(localMessage, new MessageSendCallback(localMessage, callback));
        return localMessage.getUuid();
    }

    // 构建本地消息：内容 + shark ext 字段 + 附件 + @用户
    private LocalMessage constructMessage(String conversationId,
            MsgSendData msgSendData, MsgOpListener callback) {
        // A null msgSendData fails with INVALID_PARAM and an unknown conversation fails with
        // CONVERSATION_NOT_FOUND. In both cases the listener receives a null message.
        if (msgSendData == null) {
            if (callback != null) {
                callback.onResult(new MsgOpResult(MsgOpResultCode.INVALID_PARAM, 0, "msgSendData is null"), null);
            }
            return null;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            if (callback != null) {
                callback.onResult(new MsgOpResult(MsgOpResultCode.CONVERSATION_NOT_FOUND, 0, "conversation is null"), null);
            }
            return null;
        }
        // The builder takes the looked-up conversation, msgType and content. ext, localExt,
        // attachments and mentions are added afterwards.
        LocalMessage localMessage = new LocalMessage.Builder()
                .setConversation(conversation)
                .setMsgType(msgSendData.msgType)
                .setContent(msgSendData.content)
                .build();
        localMessage.setExt(constructSharkExt(conversation, msgSendData));
        if (msgSendData.localExt != null) {
            localMessage.putLocalExt(msgSendData.localExt);
        }
        List<IMAttachment> imAttachments = msgSendData.imAttachments;
        // Each attachment is stamped with the new message's uuid before conversion. This writes
        // into the caller's own IMAttachment objects.
        if (imAttachments != null && !imAttachments.isEmpty()) {
            for (IMAttachment imAttachment : imAttachments) {
                imAttachment.msgUuid = localMessage.getUuid();
            }
        }
        localMessage.setAttachments(IMModelConverter2.fromIMAttachments(msgSendData.imAttachments));
        // Returns the object withMentionedUsers gives back; callers send it and return its uuid.
        return IMModelConverter2.withMentionedUsers(localMessage, msgSendData.mentionedUsers);
    }

    // shark 使用的 ext 字段，按会话类型写入消息类型 201/202/203
    private Map<String, String> constructSharkExt(Conversation conversation, MsgSendData msgSendData) {
        // A null ext gets a fresh map. Otherwise the caller's own map is used and extended in
        // place.
        Map<String, String> ext = msgSendData.ext == null ? new HashMap<>() : msgSendData.ext;
        // Outside debug mode the map is returned without any added keys.
        if (!IMBridge.isDebugMode) {
            return ext;
        } else {
            String msgType = null;
            // Only group, one-to-one, broadcast and live chat conversations set a type. For any
            // other conversation type the msg-type key is left out.
            if (conversation.getConversationType() == IMConstants.ConversationType.GROUP_CHAT) {
                msgType = SharkMsgType.SHARK_MSG_TYPE_GROUP;
            } else if (conversation.getConversationType() == IMConstants.ConversationType.ONE_TO_ONE_CHAT) {
                msgType = SharkMsgType.SHARK_MSG_TYPE_SINGLE;
            } else if (conversation.getConversationType() == IMConstants.ConversationType.BROADCAST_CHAT ||
                    conversation.getConversationType() == IMConstants.ConversationType.LIVE_CHAT) {
                msgType = SharkMsgType.SHARK_MSG_TYPE_BROADCAST;
            }
            // Sender keys are filled from the deviceId and version stored by setConfig and from
            // GameSdkConfig.getUniqueId(). Receiver keys are added only when they are set on
            // msgSendData.
            ext.put("a:im_shark_server_id", IMBridge.deviceId);
            ext.put("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId());
            ext.put("a:im_shark_sender_role_id", IMBridge.appVersion);
            if (msgSendData.receiverRoleId != null) {
                ext.put("a:im_shark_recv_role_id", msgSendData.receiverRoleId);
            }
            if (msgSendData.receiverSDKOpenId != null) {
                ext.put("a:im_shark_recv_open_id", msgSendData.receiverSDKOpenId);
            }
            if (msgType != null) {
                ext.put("a:im_shark_msg_type", msgType);
            }
            return ext;
        }
    }

    /**
     * The stored message is sent again under its existing uuid; a failed lookup is answered as a
     * failed send.
     */
    @Override
    public void resendMessage(String conversationId, String uuid, MsgOpListener callback) {
        IMLogger.log("im-g, resendMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.fetchMessage(conversationId, uuid, new ResultCallback2<LocalMessage>() {
            @Override
            public void onSuccess(LocalMessage result) {
                // The fetched message goes back to MessageModel.send with a new
                // MessageSendCallback wrapping the listener.
                MessageModel.send(result, new MessageSendCallback(result, callback));
            }

            @Override
            public void onFailure(IMError error) {
                // A callback built with a null message is used only to route the lookup error to
                // the listener.
                new MessageSendCallback(null, callback).onFailure(error);
            }
        });
    }

    /**
     * The recall's own failure and a failed lookup are both forwarded to the listener.
     */
    @Override
    public void recallMessage(String conversationId, String uuid, final IMRequestListener<IMMessage> callback) {
        IMLogger.log("im-g, recallMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.fetchMessage(conversationId, uuid, new ResultCallback2<LocalMessage>() {
            @Override
            public void onSuccess(LocalMessage result) {
                // The recall runs only after the lookup succeeds. The recalled message returned on
                // success is converted to the public model for the listener.
                MessageModel.recall(result, new ResultCallback2<LocalMessage>() {
                    @Override
                    public void onSuccess(LocalMessage result) {
                        if (callback != null) {
                            callback.onSuccess(IMModelConverter2.toIMMessage(result));
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(IMError error) {
                if (callback != null) {
                    callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                }
            }
        });
    }

    /**
     * The false flag is passed through to MessageModel.delete. As with resend, a failed lookup is
     * answered as a failure.
     */
    @Override
    public void deleteMessage(String conversationId, String uuid, MsgOpListener callback) {
        IMLogger.log("im-g, deleteMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.fetchMessage(conversationId, uuid, new ResultCallback2<LocalMessage>() {
            @Override
            public void onSuccess(LocalMessage result) {
                // The delete result reaches the listener through MessageSendCallback, the same
                // path that send results take.
                MessageModel.delete(result, false, new MessageSendCallback(result, callback));
            }

            @Override
            public void onFailure(IMError error) {
                new MessageSendCallback(null, callback).onFailure(error);
            }
        });
    }

    @Override
    public int getMessageCount(String conversationId) {
        List<String> uuids = MessageModelRegistry.getUuids(conversationId);
        // A missing uuid list counts as 0 messages.
        int count = uuids == null ? 0 : uuids.size();
        IMLogger.log("im-g, getMessageCount, conversationId:" + conversationId + ", count:" + count);
        return count;
    }

    @Override
    public IMMessage getMessageByPosition(String conversationId, int index) {
        IMLogger.log("im-g, getMessageCount, conversationId:" + conversationId + ", position:" + index);
        List<String> uuids = MessageModelRegistry.getUuids(conversationId);
        // Unlike getConversationByPosition, out-of-range indexes are not clamped. With 4 uuids,
        // index 4 or -1 returns null.
        if (uuids == null || uuids.isEmpty() || index < 0 || index > (uuids.size() - 1)) {
            return null;
        }
        return IMModelConverter2.toIMMessage(MessageModelRegistry.findMessage(conversationId, uuids.get(index)));
    }

    @Override
    public int getMessagePosition(String conversationId, String msgId) {
        // Returns the registry's index unchanged, including whatever value it gives for an unknown
        // id.
        int index = MessageModelRegistry.indexOfUuid(conversationId, msgId);
        IMLogger.log("im-g, getMessagePosition, conversationId:" + conversationId + ", msgId:" + msgId + ", pos:" + index);
        return index;
    }

    @Override
    public void initMessageList(String conversationId) {
        IMLogger.log("im-g, initMessageList, conversationId:" + conversationId);
        // Same load as enterChatRoom, but without attaching an observer.
        MessageModel model = MessageModelRegistry.getOrCreateModel(conversationId);
        if (model != null) {
            innerInitMessageList(model);
        }
    }

    @Override
    public String broadcastSendMessage(int inboxType, long conversationShortId,
            MsgSendData msgSendData, MsgOpListener callback) {
        IMLogger.log("im-g, broadcastSendMessage, inbox:" + inboxType + ", conversationShortId:" + conversationShortId);

        // Same null check and result code as constructMessage. No conversation lookup is done,
        // because the broadcast conversation is built locally below.
        if (msgSendData == null) {
            if (callback != null) {
                callback.onResult(new MsgOpResult(MsgOpResultCode.INVALID_PARAM, 0, "msgSendData is null"), null);
            }
            return null;
        }
        // A transient Conversation is built from the short id. For example, 123 gives id "123",
        // short id 123 and type BROADCAST_CHAT, so in debug mode constructSharkExt tags the
        // message as a broadcast.
        Conversation conversation = new Conversation();
        conversation.setConversationId(String.valueOf(conversationShortId));
        conversation.setConversationShortId(conversationShortId);
        conversation.setConversationType(IMConstants.ConversationType.BROADCAST_CHAT);
        LocalMessage localMessage = new LocalMessage.Builder()
                .setConversation(conversation)
                .setMsgType(msgSendData.msgType)
                .setContent(msgSendData.content)
                .build();
        localMessage.setExt(constructSharkExt(conversation, msgSendData));
        List<IMAttachment> imAttachments = msgSendData.imAttachments;
        // Attachments are stamped with the message uuid, the same way as in constructMessage.
        if (imAttachments != null && !imAttachments.isEmpty()) {
            for (IMAttachment imAttachment : imAttachments) {
                imAttachment.msgUuid = localMessage.getUuid();
            }
        }
        localMessage.setAttachments(IMModelConverter2.fromIMAttachments(msgSendData.imAttachments));
        IMModelConverter2.withMentionedUsers(localMessage, msgSendData.mentionedUsers);
        return broadcastSendMessage(inboxType, localMessage, msgSendData.mediaMsgUploadListener, callback);
    }

    @Override
    public String broadcastSendMessage(int inboxType, IMMessage imMessage, MediaMsgUploadListener mediaListener,
                                    MsgOpListener callback) {
        LocalMessage localMessage = IMModelConverter2.fromIMMessage(imMessage);
        if (localMessage == null) {
            IMLogger.log("im-g, broadcastSendMessage convert get msg == null");
            return null;
        }
        return broadcastSendMessage(inboxType, localMessage, mediaListener, callback);
    }

    private String broadcastSendMessage(int inboxType,
            final LocalMessage localMessage, final MediaMsgUploadListener mediaListener, final MsgOpListener callback) {
        if (localMessage == null) {
            return null;
        }

        // As in the normal send path, one callback serves both the direct broadcast and the
        // broadcast after upload.
        final MessageSendCallback sendCallback = new MessageSendCallback(localMessage, callback);
        List<?> attachments = localMessage.getAttachments();
        // No local insert happens on the broadcast path. With attachments, the upload task's
        // onSend broadcasts once the upload has finished.
        if (attachments == null || attachments.isEmpty()) {
            // 无附件，直接发送
            MessageBroadcaster.broadcastMessage(inboxType, localMessage, sendCallback);
        } else {
            // 有附件：上传完成后再发送
            AttachmentUploadManager.getInstance().enqueue(
                    new MediaUploadTask(mediaListener, localMessage, new MediaUploadTask.Callback() {
                        @Override
                        public void onUploaded(LocalMessage message) {
                            // 不做任何
                        }

                        @Override
                        public void onSend(LocalMessage message) {
                            MessageBroadcaster.broadcastMessage(inboxType, message, sendCallback);
                        }
                    }));
            // The upload starts with the given inboxType rather than one looked up from a
            // conversation.
            AttachmentUploadManager.getInstance().startUpload(inboxType, localMessage);

        }
        return localMessage.getUuid();
    }

    @Override
    public void broadcastRecvNewMessage(int inboxType, long conversationShortId, long cursor, long limit,
            final IMRequestListener<IMMsgPageData> callback) {
        IMLogger.log("im-g, broadcastRecvNewMessage, inbox:" + inboxType + ", conversationShortId:" + conversationShortId
                + ", cursor:" + cursor + ", limit:" + limit);
        // The listener is called without a null check, so a non-null listener is required here, as
        // in getUserCount, getUserInfo and fetchUserInfoInInbox.
        MessageBroadcaster.fetchNewMessages(inboxType, conversationShortId, cursor, limit,
                new ResultCallback2<MessagePage>() {
                    @Override
                    public void onSuccess(MessagePage result) {
                        callback.onSuccess(IMModelConverter2.toIMMsgPageData(result));
                    }

                    @Override
                    public void onFailure(IMError error) {
                        callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                    }
                });
    }

    @Override
    public void getUserCount(int inboxType, List<IMConversationUserCount> list,
            final IMRequestListener<List<IMConversationUserCount>> callback) {
        IMLogger.log("im-g, getUserCount, inbox:" + inboxType);
        // The public counts are converted to internal conversations for the request, and the
        // returned conversations are converted back to counts.
        MessageBroadcaster.fetchUserCounts(inboxType,
                IMModelConverter2.fromIMConversationUserCounts(list),
                new ResultCallback2<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> result) {
                        callback.onSuccess(IMModelConverter2.toIMConversationUserCounts(result));
                    }

                    @Override
                    public void onFailure(IMError error) {
                        callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                    }
                });
    }

    @Override
    public void getUserInfo(long openId, final IMRequestListener<IMDetailUserInfo> callback) {
        IMLogger.log("im-g, getUserInfo");
        UserBlockManager.fetchUserInfo(openId, new ResultCallback2<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity entity) {
                // The user id, nickname, avatar URL and signature are copied in that order into
                // the public user info.
                IMDetailUserInfo imUserInfo = new IMDetailUserInfo(
                        entity.getUserId(), entity.getNickName(),
                        entity.getAvatarUrl(), entity.getSignature());
                callback.onSuccess(imUserInfo);
            }

            @Override
            public void onFailure(IMError error) {
                callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
            }
        });
    }

    @Override
    public void fetchUserInfoInInbox(int inboxType, long uid, final IMRequestListener<IMDetailUserInfo> callback) {
        IMLogger.log("im-g, fetchUserInfoInInbox");
        UserBlockManager.fetchUserInfoInInbox(inboxType, uid, new ResultCallback2<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity result) {
                // Same field mapping as getUserInfo, scoped to the given inbox.
                IMDetailUserInfo imUserInfo = new IMDetailUserInfo(
                        result.getUserId(), result.getNickName(),
                        result.getAvatarUrl(), result.getSignature());
                callback.onSuccess(imUserInfo);
            }

            @Override
            public void onFailure(IMError error) {
                callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
            }
        });
    }

    @Override
    public void modifyUsersBlockList(int inboxType, List<Long> toUid, boolean toBlockList,
            final IMRequestListener<List<Long>> callback) {
        IMLogger.log("im-g, modifyUsersBlockList inbox=" + inboxType + ", toBlockList=" + toBlockList);
        // The flag selects blockUsers or unblockUsers. Both branches map results the same way and
        // tolerate a null listener.
        if (toBlockList) {
            UserBlockManager.blockUsers(inboxType, toUid, new ResultCallback2<List<Long>>() {
                @Override
                public void onSuccess(List<Long> result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(IMError error) {
                    if (callback != null) {
                        callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                    }
                }
            });
        } else {
            UserBlockManager.unblockUsers(inboxType, toUid, new ResultCallback2<List<Long>>() {
                @Override
                public void onSuccess(List<Long> result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(IMError error) {
                    if (callback != null) {
                        callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                    }
                }
            });
        }
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxType, long toUid, final IMRequestListener<Boolean> callback) {
        IMLogger.log("im-g, fetchUserBlockStatusInInbox, inbox=" + inboxType);
        // The Boolean status is passed through unchanged. Errors are converted with toIMErrorInfo.
        UserBlockManager.fetchBlockStatus(inboxType, toUid, new ResultCallback2<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(IMError error) {
                if (callback != null) {
                    callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                }
            }
        });
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxType, long cursor, int limit,
            final IMRequestListener<IMBlockListInfo> callback) {
        IMLogger.log("im-g, fetchBlockListUsersInInbox inbox=" + inboxType
                + ", cursor=" + cursor + ", limit=" + limit);
        // cursor and limit are passed through unchanged, and the returned page is converted with
        // toIMBlockListInfo.
        UserBlockManager.fetchBlockList(inboxType, cursor, limit,
                new ResultCallback2<BlockListPage>() {
                    @Override
                    public void onSuccess(BlockListPage result) {
                        if (callback != null) {
                            callback.onSuccess(IMModelConverter2.toIMBlockListInfo(result));
                        }
                    }

                    @Override
                    public void onFailure(IMError error) {
                        if (callback != null) {
                            callback.onFailure(IMModelConverter2.toIMErrorInfo(error));
                        }
                    }
                });
    }

    /**
     * Static, so it can be read without an instance. Returns null when the SDK core has no config
     * or the config has no IM section.
     */
    public static IMConfig getImConfig() {
        SdkConfig config = SdkCoreData.getInstance().getConfig();
        return config == null ? null : config.imConfig;
    }

    private boolean isInited() {
        // Initialization is judged by whether the core client has session info, not by any flag on
        // this class.
        return IMCoreClient.getInstance().getSessionInfo() != null;
    }
}
