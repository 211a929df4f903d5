/*
 * Singleton map of pending upload tasks keyed by their message's uuid. A task starts at most once,
 * because startUpload removes it before running it.
 */
package app.optional.im;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queued upload tasks, by message uuid; startUpload runs the message's task.
 */
public class AttachmentUploadManager {
    private static final AttachmentUploadManager INSTANCE = new AttachmentUploadManager();

    private final Map<String, MediaUploadTask> tasks = new ConcurrentHashMap<>();

    public static AttachmentUploadManager getInstance() {
        return INSTANCE;
    }

    public void enqueue(MediaUploadTask task) {
        // A second task for the same uuid replaces the first, which then never starts.
        tasks.put(task.message.getUuid(), task);
    }

    public void startUpload(int inboxType, LocalMessage message) {
        MediaUploadTask task = tasks.remove(message.getUuid());
        // When no task is queued for the message, nothing happens.
        if (task != null) {
            task.start(inboxType);
        }
    }
}
