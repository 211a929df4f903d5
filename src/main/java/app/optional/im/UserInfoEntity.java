/*
 * Holds one user's profile as UserBlockManager parses it from the server. The constructor sets
 * every field once, and there are no setters.
 */
package app.optional.im;

/**
 * A user's profile as the server gives it.
 */
public class UserInfoEntity {
    private long userId;
    private String nickName;
    private String avatarUrl;
    private String signature;

    /**
     * The constructor does no checks, so any of the strings can be null.
     */
    public UserInfoEntity(long userId, String nickName, String avatarUrl, String signature) {
        this.userId = userId;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
        this.signature = signature;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSignature() {
        return signature;
    }
}
