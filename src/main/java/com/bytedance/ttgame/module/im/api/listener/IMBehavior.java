package com.bytedance.ttgame.module.im.api.listener;

import java.util.Map;

/**
 * Implemented by the SDK user; the IM core reports its events through it.
 */
public interface IMBehavior {

    void onIMInitResult(int inbox, int result);

    void onIMInitPageResult(int result, long conversationCount, long messageCount);

    void onPullMsg(int inbox, int reason);

    void onGlobalPulling(int inbox, int result);

    /**
     * Called with no arguments; the behavior gets no detail about the token.
     */
    void onTokenInvalid();

    /** Extra headers for every request; may be null. */
    Map<String, String> getRequestCommonHeader();

    void doDBProxy();

    String getSecUid();

    void onLogin(boolean online, long uid);
}
