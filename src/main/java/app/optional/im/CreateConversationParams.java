/*
 * Public fields read by createConversation, each sent as one request field; extras goes under ext.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Arguments of ConversationOpManager.createConversation.
 */
public class CreateConversationParams {
    public int inbox;
    public int convType;
    public List<Long> ids;
    public String uniqueId;
    public Map<String, String> extras;
}
