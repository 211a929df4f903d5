package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * A file attached to a message; ext holds the image sizes and URLs under "s:file_ext_key_*".
 */
public class IMAttachment {

    /**
     * Public and unchecked; any field is null or 0 until set.
     */
    public String msgUuid;

    public String localPath;

    public String remoteUrl;

    public long length;

    public String type;

    public int index;

    public int uploadProgress;

    public Map<String, String> ext;

    public int status;

    public String hash;

    public String displayType;

    public String mimeType;
}
