/*
 * Conversation member record; its only constructor requires the uid and leaves other fields at
 * defaults.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMMember {

    public String conversationId;

    public int role;

    @Deprecated
    public int conversationType;
    public long uid;

    @Deprecated
    public String secUid;

    public long sortOrder;

    public String alias;

    public IMMember(long uid) {
        this.uid = uid;
    }
}
