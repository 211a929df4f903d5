package app.optional.im;

import java.util.ArrayList;
import java.util.List;

public class MemberFetcher {
    /**
     * A copy of the local members, as it may be read off the main thread.
     */
    public static List<LocalMember> fetchMembers(String conversationId) {
        // A shallow copy: the list is new, but the LocalMember objects are shared.
        return new ArrayList<>(ConversationManager.getInstance().getMembers(conversationId));
    }
}
