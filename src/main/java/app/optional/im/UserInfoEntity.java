package app.optional.im;

/**
 * A user's profile as the server gives it.
 */
public class UserInfoEntity {
    private long userId;
    private String nickName;
    private String avatarUrl;
    private String signature;

    public UserInfoEntity() {
    }

    public UserInfoEntity(long userId, String nickName, String avatarUrl, String signature) {
        this.userId = userId;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
        this.signature = signature;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
