/*
 * Runs one syncInbox per configured inbox, or for inbox 0 when none are configured, and counts the
 * completions in shared fields. Each completion reports its own inbox, and the last one reports
 * the summed conversation and message counts with the first failure code. init resets the fields,
 * so one instance cannot track two overlapping inits.
 */
package app.optional.im;

/**
 * The initial sync: the user's conversations and messages of each configured inbox.
 */
public class ImInitializer {
    private int remaining;
    private int firstError;
    private long conversationCount;
    private long messageCount;

    public void init() {
        IMCoreClient client = IMCoreClient.getInstance();
        int[] inboxes = client.getConfig().inboxes == null ? new int[]{0} : client.getConfig().inboxes;
        IMCoreCallback callback = client.getCallback();
        remaining = inboxes.length;
        firstError = 0;
        conversationCount = 0;
        messageCount = 0;
        for (int inbox : inboxes) {
            callback.onGlobalPulling(inbox, 1);
            ConversationManager.getInstance().syncInbox(inbox, false, new ResultCallback2<int[]>() {
                @Override
                public void onSuccess(int[] counts) {
                    // counts holds the conversation count first, then the message count.
                    conversationCount += counts[0];
                    messageCount += counts[1];
                    done(callback, inbox, 0);
                }

                @Override
                public void onFailure(IMError error) {
                    done(callback, inbox, error.getCode());
                }
            });
        }
    }

    private void done(IMCoreCallback callback, int inbox, int result) {
        callback.onGlobalPulling(inbox, result);
        callback.onIMInitResult(inbox, result);
        // Keeps the first non-zero result in completion order: inbox 0 failing with -1001 and then
        // inbox 1 succeeding leaves -1001, while a success that completes first leaves 0 for a
        // later failure to fill.
        if (firstError == 0) {
            firstError = result;
        }
        // An empty, non-null inboxes array starts remaining at 0 and runs no sync, so the page
        // result is never sent.
        if (--remaining == 0) {
            callback.onIMInitPageResult(firstError, conversationCount, messageCount);
        }
    }
}
