package app.optional.im;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of messages and the cursors around it.
 */
public class MessagePage {
    /**
     * Starts as an empty list, not null.
     */
    public List<LocalMessage> messageList = new ArrayList<>();
    public long preCursor;
    public long nextCursor;
}
