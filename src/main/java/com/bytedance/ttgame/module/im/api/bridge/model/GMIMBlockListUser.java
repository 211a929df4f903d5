/*
 * Plain @Keep record pairing a user ID with its creation time.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMBlockListUser {

    public long userID;
    public long createAt;
}
