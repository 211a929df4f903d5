package app.optional.im;

import java.util.List;

public class MemberFetcher {
    public static List<LocalMember> fetchMembers(String conversationId) {
        return null;
    }
}
