package app.main;

import java.util.List;

/** Where and as whom WsChannelManager connects; all but urls go into the handshake query. */
public class WsConnectConfig {
    public String installId;
    public int fpid;
    public int aid;
    public String appKey;
    /** Only the first url is used. */
    public List<String> urls;
    public String deviceId;
    public String token;
}
