/*
 * The host-side contract IMCoreClient calls: the identity getters fill each request, sendMessage
 * and sendRequest carry it, and the on methods report init, pull and token events.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * What the core needs from its host: identity, transport and event sinks (see IMBridge).
 */
public interface IMCoreCallback {
    long getUserId();

    String getSessionToken();

    String getDeviceId();

    boolean isWsConnected();

    /**
     * Used with msgType 1 while the socket is connected; the answer is matched later by requestId
     * in dispatchPayload.
     */
    void sendMessage(int msgType, long requestId, String path, byte[] data);

    void onIMInitResult(int inbox, int result);

    void onIMInitPageResult(int result, long conversationCount, long messageCount);

    void onPullMsg(int inbox, int reason);

    void onGlobalPulling(int inbox, int result);

    /**
     * Called with the server status when a request is refused with status 2.
     */
    void onTokenInvalid(int retCode);

    void onLocalPush(List<LocalMessage> list);

    void sendRequest(ImRequest imRequest, ImCallback imCallback);

    IMMessageCache getMessageCache();

    Map<String, String> getRequestCommonHeader();

    boolean shouldHandleConversation(Conversation conversation);

    IMExtension getExtension();

    void doDbProxy();

    String getSecUid();

    int getAppId();
}
