/*
 * Holds the login state and sends every core request. request adds the caller's identity from
 * IMCoreCallback and goes over the socket when it is connected, keyed by request id in pending, or
 * over HTTP otherwise. Socket frames enter through dispatchPayload, which either completes a
 * pending request or turns a push into an inbox pull. init must run before an HTTP request and
 * setCallback before prepare, and requests fail until prepare has run. logout drops pending
 * callbacks and bumps session so that late HTTP answers are ignored.
 */
package app.optional.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import timber.log.Timber;

/**
 * The IM core: session state, requests to the server over the socket or HTTP, and pushes.
 * State is touched on the main thread only; network answers are posted there.
 */
public class IMCoreClient {
    private static final String TAG = IMCoreClient.class.getSimpleName();
    /**
     * How long a socket request waits in pending before it fails with -1002.
     */
    private static final long REQUEST_TIMEOUT_MS = 10000;
    private static final IMCoreClient INSTANCE = new IMCoreClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Request id to callback, for socket requests only; an entry leaves through its answer, its
     * timeout or logout, whichever comes first.
     */
    private final Map<Long, ResultCallback2<JsonObject>> pending = new ConcurrentHashMap<>();
    /**
     * The first id is 1, and ids keep growing across logouts, so an old timeout never matches a
     * new request.
     */
    private final AtomicLong requestIds = new AtomicLong();
    private Context context;
    private IMCoreConfig config;
    private IMCoreCallback callback;
    private boolean loggedIn;
    /**
     * Login generation: each HTTP request captures it and compares it again when the answer is
     * posted.
     */
    private int session;

    public static IMCoreClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, IMCoreConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Non-null once init ran.
     */
    public Context getSessionInfo() {
        return config == null ? null : context;
    }

    public IMCoreConfig getConfig() {
        return config;
    }

    public void setCallback(IMCoreCallback callback) {
        this.callback = callback;
    }

    public IMCoreCallback getCallback() {
        return callback;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * loggedIn is set first so that any request made by the host proxy or the registered
     * components is not refused as not logged in.
     */
    public void prepare() {
        loggedIn = true;
        callback.doDbProxy();
        ComponentRegistry.runAll();
    }

    /**
     * Clears pending without failing those callbacks, so callers of in-flight socket requests hear
     * nothing; stored messages and conversations are then wiped.
     */
    public void logout() {
        loggedIn = false;
        session++;
        pending.clear();
        MessageModel.destroyAll();
        ConversationManager.getInstance().clear();
        MessageDao.clear();
    }

    /**
     * Runs the sync again, with the token set since.
     */
    public void reconnect() {
        if (loggedIn) {
            ComponentRegistry.runAll();
        }
    }

    /**
     * Sends params with the caller's identity to path; the answer's data reaches cb on the main
     * thread, a refusal an IMError with the server's status and check code.
     */
    public void request(String path, Map<String, Object> params, ResultCallback2<JsonObject> cb) {
        // The refusal is posted rather than called directly, so the callback runs later on the
        // main thread, as it does for network answers.
        if (!loggedIn || callback == null) {
            post(() -> cb.onFailure(new IMError(-1001, "not logged in")));
            return;
        }
        // A copy, so the identity fields never land in the caller's map.
        Map<String, Object> body = new HashMap<>(params);
        body.put("uid", callback.getUserId());
        body.put("token", callback.getSessionToken());
        body.put("deviceId", callback.getDeviceId());
        body.put("secUid", callback.getSecUid());
        body.put("appId", callback.getAppId());
        if (callback.getRequestCommonHeader() != null) {
            body.put("headers", callback.getRequestCommonHeader());
        }
        byte[] data = JsonHelper.gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        long requestId = requestIds.incrementAndGet();
        // Socket path: the callback is registered before sending, so an answer that arrives at
        // once still finds it.
        if (callback.isWsConnected()) {
            pending.put(requestId, cb);
            callback.sendMessage(1, requestId, path, data);
            // Whichever of answer and timeout removes the id first wins; the other finds null and
            // does nothing. Example: id 7 answered after 3 s is completed by dispatchPayload, and
            // the timeout at 10 s finds nothing.
            mainHandler.postDelayed(() -> {
                ResultCallback2<JsonObject> waiting = pending.remove(requestId);
                if (waiting != null) {
                    waiting.onFailure(new IMError(-1002, "request time out"));
                }
            }, REQUEST_TIMEOUT_MS);
            return;
        }
        // The HTTP path needs init to have set config.
        String url = config.httpHost + path;
        // Example: a request sent in session 3 whose answer arrives after logout has made it 4 is
        // dropped without calling cb.
        int current = session;
        callback.sendRequest(new ImRequest(url, "application/json", data), (result, s1, s2, status) -> {
            // Parsed on the thread of the host's callback; only the result handling moves to the
            // main thread.
            JsonObject answer = bodyJson(result);
            post(() -> {
                if (current != session) {
                    return; // answer to a session logged out since
                }
                if (answer == null) {
                    cb.onFailure(new IMError(-1000, "http fail, status " + status));
                } else {
                    handleResponse(answer, cb);
                }
            });
        });
    }

    /**
     * The same, with the answer's data turned into the caller's result by convert.
     */
    public <T> void request(String path, Map<String, Object> params, ResultCallback2<T> cb,
            Function<JsonObject, T> convert) {
        request(path, params, new ResultCallback2<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                cb.onSuccess(convert.apply(data));
            }

            @Override
            public void onFailure(IMError error) {
                cb.onFailure(error);
            }
        });
    }

    /**
     * The JSON body of an HTTP answer handed to an ImCallback, or null.
     */
    static JsonObject bodyJson(Object result) {
        // Anything but an ImResponse with a body, such as an Exception result, or a body that is
        // not a JSON object, gives null, which request reports as -1000 with the HTTP status.
        if (result instanceof ImResponse && ((ImResponse) result).getBody() != null) {
            try {
                return JsonParser.parseString(new String(((ImResponse) result).getBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                Timber.tag(TAG).e(e);
            }
        }
        return null;
    }

    private void handleResponse(JsonObject response, ResultCallback2<JsonObject> cb) {
        // status must be present; 0 means success, and the data object goes to cb, null if absent.
        int status = response.get("status").getAsInt();
        if (status == 0) {
            cb.onSuccess(response.getAsJsonObject("data"));
            return;
        }
        // A missing checkCode reads as 0 and a missing checkMsg as null.
        long checkCode = response.has("checkCode") ? response.get("checkCode").getAsLong() : 0;
        String checkMsg = response.has("checkMsg") ? response.get("checkMsg").getAsString() : null;
        // The server status fills both code and status, and checkMsg is also the exception
        // message.
        IMError error = new IMError(status, status, checkCode, checkMsg, checkMsg);
        if (response.has("logId")) {
            error.setLogId(response.get("logId").getAsString());
        }
        // Status 2 also tells the host its token is invalid, before the caller hears of the
        // failure.
        if (status == 2) {
            callback.onTokenInvalid(status);
        }
        cb.onFailure(error);
    }

    /**
     * A socket frame: the answer to a waiting request, or a push that makes the inbox pull.
     */
    public void dispatchPayload(String encoding, byte[] payload) {
        JsonObject frame;
        try {
            // Parsed on the calling thread; a frame that is not a JSON object is logged and
            // dropped.
            frame = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "bad frame, encoding:" + encoding);
            return;
        }
        post(() -> {
            if (frame.has("requestId")) {
                // An id missing from pending, because it timed out or logout cleared it, is
                // ignored.
                ResultCallback2<JsonObject> cb = pending.remove(frame.get("requestId").getAsLong());
                if (cb != null) {
                    handleResponse(frame.getAsJsonObject("response"), cb);
                }
            } else if (frame.has("push") && loggedIn) {
                int inbox = frame.has("inbox") ? frame.get("inbox").getAsInt() : 0;
                // Reason 1 for a message push and 2 for any other push value; inbox defaults to 0.
                int reason = "message".equals(frame.get("push").getAsString()) ? 1 : 2;
                callback.onPullMsg(inbox, reason);
                ConversationManager.getInstance().syncInbox(inbox, true, null);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
