// Stand-in for the host SDK's module init hook; the host calls onInit once at start-up.
package com.bytedance.ttgame.sdk.module.core.internal;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;

public interface InitHook {
    void onInit(Context context, SdkConfig config);
}
