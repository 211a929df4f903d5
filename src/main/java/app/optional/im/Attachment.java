/*
 * Mutable holder for one file attached to a message: the owning message's uuid, local path and
 * remote url, length, type and MIME strings, position, upload progress and status, hash, and
 * string extras. Every field is read and written through plain accessors, with no validation or
 * range checks.
 */
package app.optional.im;

import java.util.HashMap;
import java.util.Map;

/**
 * A message attachment: local file, upload state and remote URL.
 */
public class Attachment {
    /**
     * Links the attachment to its message by uuid; nothing here checks that the message exists.
     */
    private String msgUuid;
    private String localPath;
    private String remoteUrl;
    /**
     * A long, so values past Integer.MAX_VALUE fit.
     */
    private long length;
    private String type;
    private int index;
    /**
     * Stored as given; no range such as 0 to 100 is enforced.
     */
    private int uploadProgress;
    /**
     * Empty by default, so getExt is non-null until setExt(null). The map it returns is the live
     * one, and edits to it change this attachment.
     */
    private Map<String, String> ext = new HashMap<>();
    private int status;
    private String hash;
    private String displayType;
    private String mimeType;

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    /**
     * Stores the caller's map itself rather than a copy.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
