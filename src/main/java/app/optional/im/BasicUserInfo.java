/*
 * Immutable holder for a user's portrait, nickname and extra info string, fixed at construction
 * because there are no setters.
 */
package app.optional.im;

/**
 * A sender's public profile.
 */
public class BasicUserInfo {
    private String portrait;
    private String nickName;
    private String basicExtInfo;

    /**
     * Null values are accepted and returned as they are.
     */
    public BasicUserInfo(String portrait, String nickName, String basicExtInfo) {
        this.portrait = portrait;
        this.nickName = nickName;
        this.basicExtInfo = basicExtInfo;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getNickName() {
        return nickName;
    }

    public String getBasicExtInfo() {
        return basicExtInfo;
    }
}
