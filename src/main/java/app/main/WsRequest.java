package app.main;

/** One request to send over the socket; WsChannelManager.send encodes it as a text frame. */
public class WsRequest {

    private final long requestId;
    private final int service;
    private final int method;
    private final String path;
    private final byte[] data;
    private final int msgType;

    public WsRequest(long requestId, long seqId, int service, int method, String path, String path2,
                     byte[] data, int msgType) {
        this.requestId = requestId;
        this.service = service;
        this.method = method;
        this.path = path != null ? path : path2;
        this.data = data;
        this.msgType = msgType;
    }

    public long getRequestId() {
        return requestId;
    }

    public int getService() {
        return service;
    }

    public int getMethod() {
        return method;
    }

    /** The request path (path2 when path is null); seqId is not used on this wire. */
    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    public int getMsgType() {
        return msgType;
    }
}
