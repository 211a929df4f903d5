package com.bytedance.ttgame.module.im.api.model;

/**
 * Full profile of a user; the signature is carried as the detail ext info.
 */
public class IMDetailUserInfo extends IMBasicUserInfo {

    private final long user_id;

    private final String detail_ext_info;

    public IMDetailUserInfo(long userId, String nickName, String avatarUrl, String signature) {
        // The parent takes the avatar before the nick name, the reverse of this constructor's
        // order. Its third value stays null.
        super(avatarUrl, nickName, null);
        this.user_id = userId;
        this.detail_ext_info = signature;
    }

    public long getUser_id() {
        return user_id;
    }

    public String getDetail_ext_info() {
        return detail_ext_info;
    }
}
