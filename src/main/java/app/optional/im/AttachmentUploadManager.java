package app.optional.im;

public class AttachmentUploadManager {
    private static final AttachmentUploadManager INSTANCE = new AttachmentUploadManager();

    public static AttachmentUploadManager getInstance() {
        return INSTANCE;
    }

    public void enqueue(MediaUploadTask task) {
    }

    public void startUpload(int inboxType, LocalMessage message) {
    }
}
