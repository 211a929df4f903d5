/*
 * Bridge IM settings: role and server ids, plus initial and per-page message counts.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMConfig {

    public String roleID;
    public long serverID;
    public boolean isNeedShark;
    public int initialMessageCount;
    public int messageCountPerPage;
}
