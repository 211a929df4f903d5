package app.optional.im;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a block list.
 */
public class BlockListPage {
    public boolean hasMore;
    public long nextCursor;
    /**
     * Starts empty. It is null only if reassigned.
     */
    public List<BlockUserData> userList = new ArrayList<>();
}
