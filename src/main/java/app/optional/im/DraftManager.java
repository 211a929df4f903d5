package app.optional.im;

public class DraftManager {
    public static void saveDraft(String content, String conversationId) {
    }
}
