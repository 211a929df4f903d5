/*
 * Holds process-wide IM settings in static fields and exposes them, together with message
 * transport and event forwarding, through one lazily built IMCoreCallback. The callback reads
 * userId and sessionToken from the statics at each call and sends messages over the shared
 * WebSocket channel using the current IM config. It relays init, pull and token events to the
 * behavior set through setBehavior, and token events also go to tokenListeners. setBehavior may be
 * called before or after getCallback, because each forward reads behavior at call time and is
 * skipped when it is null.
 */
package app.optional.im;

import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;

import app.main.WsChannelManager;
import app.main.WsRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

public class IMBridge {
    private static final String TAG = IMBridge.class.getSimpleName();

    /**
     * The default of 20 seeds both pageSize and pullLimit; both are public and can be reassigned
     * at runtime.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static int pageSize = DEFAULT_PAGE_SIZE;
    public static int pullLimit = DEFAULT_PAGE_SIZE;

    public static long userId;
    public static String sessionToken;
    public static String appVersion;
    public static String deviceId;
    public static boolean isReverseMessageOrder;
    public static boolean isDebugMode;

    /**
     * Copy-on-write so listeners may register or remove themselves while onTokenInvalid iterates.
     */
    public static Set<TokenListener> tokenListeners = new CopyOnWriteArraySet<>();

    private static IMCoreCallback callback;

    private static IMBehavior behavior;

    /**
     * Double-checked creation under the class lock, so concurrent first calls yield a single
     * callback instance; later calls return it without locking.
     */
    public static IMCoreCallback getCallback() {
        if (callback == null) {
            synchronized (IMBridge.class) {
                if (callback == null) {
                    callback = new IMCoreCallback() {
                        @Override
                        public long getUserId() {
                            // Values are read per call, so later assignments to userId and
                            // sessionToken take effect without recreating the callback.
                            return userId;
                        }

                        @Override
                        public String getSessionToken() {
                            return sessionToken;
                        }

                        @Override
                        public String getDeviceId() {
                            // The device id comes from AppLogContext, not from the static deviceId
                            // field.
                            return AppLogContext.getInstance().getServerDeviceId();
                        }

                        @Override
                        public boolean isWsConnected() {
                            return WsChannelManager.getInstance().isConnected();
                        }

                        @Override
                        public void sendMessage(int msgType, long requestId, String path, byte[] data) {
                            IMConfig imConfig = IMService.getImConfig();
                            // Without an IM config there is no service or method to address, so
                            // the message is dropped and only logged.
                            if (imConfig == null) {
                                Timber.tag(TAG).e("send msg, imConfig is null");
                                return;
                            }
                            // The path is passed twice and the IM config supplies service and
                            // method; requestId and msgType are carried through unchanged.
                            WsRequest wsRequest = new WsRequest(requestId, 0L, imConfig.service, imConfig.method,
                                    path, path, data, msgType);
                            WsChannelManager.getInstance().send(wsRequest);
                        }

                        @Override
                        public void onIMInitResult(int inbox, int result) {
                            Timber.tag(TAG).d("onIMInitResult, inbox:" + inbox + ", result:" + result);
                            if (behavior != null) {
                                behavior.onIMInitResult(inbox, result);
                            }
                        }

                        @Override
                        public void onIMInitPageResult(int result, long conversationCount, long messageCount) {
                            Timber.tag(TAG).d("onIMInitPageResult");
                            if (behavior != null) {
                                behavior.onIMInitPageResult(result, conversationCount, messageCount);
                            }
                        }

                        @Override
                        public void onPullMsg(int inbox, int reason) {
                            Timber.tag(TAG).d("onPullMsg, inbox:" + inbox + ", reason:" + reason);
                            if (behavior != null) {
                                behavior.onPullMsg(inbox, reason);
                            }
                        }

                        @Override
                        public void onGlobalPulling(int inbox, int result) {
                            Timber.tag(TAG).d("onGlobalPulling, inbox:" + inbox + ", result:" + result);
                            if (behavior != null) {
                                behavior.onGlobalPulling(inbox, result);
                            }
                        }

                        @Override
                        public void onTokenInvalid(int retCode) {
                            // Token invalidation goes first to the behavior, then to each token
                            // listener; listeners are notified even when no behavior is set.
                            Timber.tag(TAG).e("onTokenInvalid, code:" + retCode);
                            if (behavior != null) {
                                behavior.onTokenInvalid();
                            }
                            for (TokenListener listener : tokenListeners) {
                                listener.onTokenInvalid();
                            }
                        }

                        @Override
                        public void onLocalPush(List<LocalMessage> list) {
                            Timber.tag(TAG).d("onLocalPush, msg:" + list);
                        }

                        @Override
                        public void sendRequest(ImRequest imRequest, final ImCallback imCallback) {
                            ImRequestSender.send(imRequest, imCallback);
                        }

                        @Override
                        public IMMessageCache getMessageCache() {
                            // Returns no message cache; getExtension likewise returns null, and
                            // shouldHandleConversation accepts every conversation.
                            return null;
                        }

                        @Override
                        public Map<String, String> getRequestCommonHeader() {
                            // Headers are null when no behavior is set.
                            return behavior == null ? null : behavior.getRequestCommonHeader();
                        }

                        @Override
                        public boolean shouldHandleConversation(Conversation conversation) {
                            return true;
                        }

                        @Override
                        public IMExtension getExtension() {
                            return null;
                        }

                        @Override
                        public void doDbProxy() {
                            if (behavior != null) {
                                behavior.doDBProxy();
                            }
                        }

                        @Override
                        public String getSecUid() {
                            return behavior != null ? behavior.getSecUid() : null;
                        }

                        @Override
                        public int getAppId() {
                            // Returns 0 as the app id when the IM config is not available yet.
                            IMConfig imConfig = IMService.getImConfig();
                            if (imConfig == null) {
                                Timber.tag(TAG).e("getAppId, imConfig is null");
                                return 0;
                            }
                            return imConfig.aid;
                        }
                    };
                }
            }
        }
        return callback;
    }

    /**
     * Replaces any previous behavior; passing null stops all forwarding except to token listeners.
     */
    public static void setBehavior(IMBehavior behavior) {
        IMBridge.behavior = behavior;
    }

    /**
     * Login notifications are dropped when no behavior is set.
     */
    public static void notifyLogin(boolean online, long uid) {
        if (behavior != null) {
            behavior.onLogin(online, uid);
        }
    }
}
