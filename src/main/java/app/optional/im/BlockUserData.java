package app.optional.im;

/**
 * A blocked user and when the block was made.
 */
public class BlockUserData {
    public long createTime;
    /**
     * The blocked user's id, as the class describes.
     */
    public long userId;
}
