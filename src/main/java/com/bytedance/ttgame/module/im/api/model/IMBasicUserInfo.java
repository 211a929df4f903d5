/*
 * Basic profile of a user: portrait, nickname and basic extra info, set once in the constructor
 * and only read afterwards.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMBasicUserInfo {

    private final String portrait;

    private final String nick_name;

    private final String basic_ext_info;

    /**
     * The portrait comes first and the nickname second. IMDetailUserInfo passes its avatar URL
     * into the portrait slot.
     */
    public IMBasicUserInfo(String portrait, String nickName, String basicExtInfo) {
        this.portrait = portrait;
        this.nick_name = nickName;
        this.basic_ext_info = basicExtInfo;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getBasic_ext_info() {
        return basic_ext_info;
    }
}
