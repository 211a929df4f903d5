// Stand-in for the host SDK's game config; the host sets the user's unique (open) id.
package com.bytedance.ttgame.sdk.module.core.internal;

public final class GameSdkConfig {

    private static volatile String uniqueId;

    private GameSdkConfig() {
    }

    public static String getUniqueId() {
        return uniqueId;
    }

    public static void setUniqueId(String id) {
        uniqueId = id;
    }
}
