/*
 * Bridge view of a user profile: nickname, portrait, and basic and detail extra info.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMUserProfile {

    public String basicExtInfo;
    public String detailExtInfo;
    public String userNickName;
    public String userPortrait;
}
