// Stand-in for the host SDK's IM section of its config; the host fills it.
package com.bytedance.ttgame.core.im;

public class IMConfig {
    /** HTTP base, e.g. http://127.0.0.1:PORT (request paths are appended). */
    public String httpHost;
    public int[] inboxes;
    /** WebSocket url, e.g. ws://127.0.0.1:PORT/ws. */
    public String wsHost;
    public String wsHostBoe;
    public int fpid;
    public int aid;
    public String appKey;
    public int service;
    public int method;
}
