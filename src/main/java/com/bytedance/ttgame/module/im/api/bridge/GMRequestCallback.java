package com.bytedance.ttgame.module.im.api.bridge;

import java.util.Map;

/**
 * Bridge result callback; both methods get a result map whose "code" 0 means success.
 */
public interface GMRequestCallback {

    /**
     * Maps carry the keys ResultMapBuilder.buildResultMap writes: "code" and "message".
     */
    void onSuccess(Map<String, Object> result);

    void onFailed(Map<String, Object> result);
}
