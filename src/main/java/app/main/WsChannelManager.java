/*
 * Keeps at most one WebSocket client to the server and routes its traffic to a single listener.
 * connect builds the handshake URI from the first configured url plus identity query parameters,
 * and replaces any previous client unless that client is already open or opening on the same URI.
 * send turns a WsRequest into a JSON text frame, and every incoming text frame and every open,
 * close or error event goes to the listener set by init. The client field is shared between caller
 * threads and the socket thread, so it is volatile, read once into a local before use, and cleared
 * under the manager's monitor.
 */
package app.main;

import android.app.Application;
import android.content.Context;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import timber.log.Timber;

/**
 * The one WebSocket to the IM server: handshake query carries the identity, requests go out as
 * JSON text frames (requestId, path, base64 data), every text frame received (an answer with its
 * requestId, or a push) goes to the listener as a "json" message.
 */
public final class WsChannelManager {

    private static final String TAG = WsChannelManager.class.getSimpleName();
    private static final WsChannelManager INSTANCE = new WsChannelManager();

    /**
     * Set by init and read once per event, so the null check and the call always use the same
     * listener.
     */
    private volatile WsConnectListener listener;
    /**
     * The current client or null; replaced in connect, and set to null by disconnect and by that
     * client's own onClose.
     */
    private volatile Client client;

    private WsChannelManager() {
    }

    public static WsChannelManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores the listener; the Application argument is not kept. Events that arrive before
     * init are dropped.
     */
    public void init(Application application, WsConnectListener listener) {
        this.listener = listener;
    }

    /** Opens the socket asynchronously; isConnected() turns true once the handshake is done. */
    public synchronized void connect(Context context, int aid, WsConnectConfig config) {
        // Without a usable first url nothing happens and the listener gets no event.
        if (config == null || config.urls == null || config.urls.isEmpty() || config.urls.get(0) == null) {
            Timber.tag(TAG).e("connect, no url");
            return;
        }
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on a malformed string, for example a
            // space left unencoded in the base url; that case is logged and connect returns.
            uri = URI.create(handshakeUrl(config.urls.get(0), aid, config));
        } catch (IllegalArgumentException e) {
            Timber.tag(TAG).e(e, "connect, bad url");
            return;
        }
        Client old = client;
        // Equal URIs mean the same base and the same identity, so a client that is open or still
        // opening is kept and no second socket is started.
        if (old != null && old.getURI().equals(uri) && !old.isClosing() && !old.isClosed()) {
            return; // open or opening with the same identity
        }
        if (old != null) {
            // close() is asynchronous; by the time the old client's onClose runs, client already
            // points at the new one, so that onClose leaves it alone.
            old.close();
        }
        client = new Client(uri);
        Timber.tag(TAG).d("connect " + config.urls.get(0));
        // Starts the handshake on the library's own thread and returns at once; CONNECTED or
        // FAILED reaches the listener later.
        client.connect();
    }

    public boolean isConnected() {
        Client c = client;
        return c != null && c.isOpen();
    }

    /** Sends one request frame; dropped (logged) when not connected. */
    public void send(WsRequest request) {
        Client c = client;
        // Checks a local copy so a concurrent disconnect cannot null the client between this check
        // and the send.
        if (request == null || c == null || !c.isOpen()) {
            Timber.tag(TAG).e("send, not connected");
            return;
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("requestId", request.getRequestId());
            frame.put("service", request.getService());
            frame.put("method", request.getMethod());
            frame.put("path", request.getPath());
            frame.put("msgType", request.getMsgType());
            // A null payload is sent as an empty base64 string.
            byte[] data = request.getData() == null ? new byte[0] : request.getData();
            frame.put("data", Base64.getEncoder().encodeToString(data));
            c.send(frame.toString());
        } catch (JSONException | RuntimeException e) {
            Timber.tag(TAG).e(e, "send failed");
        }
    }

    public void disconnect() {
        Client c;
        // Only the swap runs under the lock. closeBlocking waits for onClose, which needs this
        // same monitor on the socket thread, so waiting while holding it would deadlock.
        synchronized (this) {
            c = client;
            client = null;
        }
        if (c == null) {
            return;
        }
        try {
            c.closeBlocking();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it; the client is already
            // detached from the field.
            Thread.currentThread().interrupt();
        }
    }

    private static String handshakeUrl(String base, int aid, WsConnectConfig c) {
        // Joins with '&' when the base already has a query, else '?'. Strings are URL-encoded with
        // null sent as empty; aid and fpid are ints and go in as digits, so a null token with aid
        // 12 gives "token=" and "aid=12".
        return base + (base.contains("?") ? "&" : "?")
                + "token=" + enc(c.token)
                + "&deviceId=" + enc(c.deviceId)
                + "&installId=" + enc(c.installId)
                + "&aid=" + aid
                + "&fpid=" + c.fpid
                + "&appKey=" + enc(c.appKey);
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void event(ConnectEvent event, Object... keyValues) {
        WsConnectListener l = listener;
        if (l == null) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            // Reads alternating key and value pairs; the i + 1 bound skips a trailing key that has
            // no value, so three arguments give one entry.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                info.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException ignored) {
            // keys are fixed strings
        }
        l.onConnectEvent(event, info);
    }

    private final class Client extends WebSocketClient {

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Timber.tag(TAG).d("onOpen");
            // getHttpStatus returns a short; the cast makes the JSON value an int, such as 101.
            event(ConnectEvent.CONNECTED, "code", (int) handshake.getHttpStatus());
        }

        @Override
        public void onMessage(String text) {
            WsConnectListener l = listener;
            if (l != null) {
                // Answers and pushes are not told apart here; both are handed on as UTF-8 bytes
                // tagged "json" for the listener to decode.
                l.onMessage(new WsChannelMsg("json", text.getBytes(StandardCharsets.UTF_8)));
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Timber.tag(TAG).d("onClose " + code + " " + reason);
            // Clears the field only if it still holds this client, so the late close of a replaced
            // client does not drop its successor.
            synchronized (WsChannelManager.this) {
                if (client == this) {
                    client = null;
                }
            }
            // Sent after the field is cleared, so isConnected() is already false when the listener
            // sees CLOSED.
            event(ConnectEvent.CLOSED, "code", code, "reason", reason, "remote", remote);
        }

        @Override
        public void onError(Exception ex) {
            Timber.tag(TAG).e(ex, "onError");
            // The reason is the exception's toString, or "null" for a null exception.
            event(ConnectEvent.FAILED, "reason", String.valueOf(ex));
        }
    }
}
