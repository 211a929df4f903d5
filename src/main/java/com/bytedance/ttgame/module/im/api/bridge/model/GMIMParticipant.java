/*
 * Bridge view of one conversation member: user id, owning conversation, sort order, role and
 * alias.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.support.annotation.Keep;

@Keep
public class GMIMParticipant {

    public long userID;
    public String belongingConversationIdentifier;
    public long sortOrder;
    public int role;
    public String alias;
}
