// Stand-in for the host SDK's config; the host fills it and passes it to onInit / SdkCoreData.
package com.bytedance.ttgame.core;

import com.bytedance.ttgame.core.im.IMConfig;

public class SdkConfig {
    public IMConfig imConfig;
    /** Test (BOE) environment: selects IMConfig.wsHostBoe over wsHost. */
    public boolean mIsBoe;
}
