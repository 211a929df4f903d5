package app.main;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONObject;

/** Socket events; called on the socket's thread. */
public interface WsConnectListener {
    void onConnectEvent(ConnectEvent event, JSONObject info);

    void onMessage(WsChannelMsg message);
}
