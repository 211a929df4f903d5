package app.main;

/** Socket state changes reported to WsConnectListener.onConnectEvent. */
public enum ConnectEvent {
    /**
     * CONNECTED carries the handshake status code; CLOSED carries the close code, reason and
     * remote flag.
     */
    CONNECTED, CLOSED, FAILED
}
