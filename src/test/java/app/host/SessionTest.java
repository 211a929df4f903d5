/*
 * Checks the session lifecycle against the test server. The first setUp in a JVM logs in before
 * the host is set up, to record that refusal. Each setUp then builds the host, adds an echo route
 * that reports the handling thread, installs a proxy IMBehavior that records calls and logs user
 * 1001 in. Every callback lands in the shared events list, which the tests poll with idleUntil and
 * which tearDown clears after logging out. The tests cover login refusals, logout clearing stores,
 * token refresh and invalidation, and the identity that requests carry over the socket and then
 * over HTTP.
 */
package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.main.WsChannelManager;
import app.optional.im.ConversationManager;
import app.optional.im.IMCoreClient;
import app.optional.im.IMError;
import app.optional.im.MessageDao;
import app.optional.im.ResultCallback2;
import imstub.ImServer;

/** The session from the start: init, config, login, logout, tokens, behaviour, socket and HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Static so the pre-init login result and proxy calls land in one list; CopyOnWriteArrayList
     * lets callbacks on other threads append while a test streams over it.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set once per JVM, before events is cleared, and read later by
     * loginStartsSyncAndSocketAndRefusals.
     */
    private static String beforeInit;
    private final Context app = RuntimeEnvironment.getApplication();
    private IIMBridgeService bridge;
    private IIMService service;
    private Map<String, Object> login;

    /**
     * Turns login results into "ok <uid>" or "fail <code>" events.
     */
    private final IMRequestListener<Long> listener = new IMRequestListener<Long>() {
        public void onSuccess(Long uid) {
            events.add("ok " + uid);
        }

        public void onFailure(IMErrorInfo error) {
            events.add("fail " + error.code);
        }
    };

    /** Records each call as name + method + args; the behaviour's header and sec uid are fixed. */
    private static <T> T recorder(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getRequestCommonHeader": return Collections.singletonMap("x-game", "7");
                case "getSecUid": return "sec-1001";
                // equals and hashCode answer by identity; the default branch returns null, which
                // cannot unbox to boolean or int, and removing a token listener needs equality.
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                default:
                    // Produces entries such as "onLogin[true, 1001]", or "a onTokenInvalid" when
                    // there are no arguments.
                    events.add(name + m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
            }
        }));
    }

    @Before
    public void logIn() throws Exception {
        if (HostExample.server == null) { // this JVM (a fork per class) has not run onInit yet
            // Logging in before onInit fails with -9999, which is kept in beforeInit.
            new IMService().login(app, 1001, "token-alice", listener);
            // Removing the result keeps it out of the first test's event checks.
            beforeInit = events.remove(0);
        }
        bridge = HostExample.setUpHost();
        service = ServiceManager.get().getService(IIMService.class);
        // Echoes the request body with the name of the thread that handled it, so a test can tell
        // socket requests from HTTP ones.
        HostExample.server.route("/test/echo", (user, body) -> {
            body.addProperty("via", Thread.currentThread().getName());
            return ImServer.ok(body);
        });
        // Installed before login so the login callbacks are recorded.
        service.setIMBehavior(recorder(IMBehavior.class, ""));
        login = HostExample.login(bridge, 1001, "token-alice");
    }

    @After
    public void logOut() {
        bridge.logoutIM();
        // beforeInit is not affected; only the per-test events are dropped.
        events.clear();
    }

    private static boolean seen(String prefix) throws InterruptedException {
        return HostExample.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private static boolean connected() throws InterruptedException {
        return HostExample.idleUntil(() -> WsChannelManager.getInstance().isConnected());
    }

    /** The request body as the server stand-in got it, and the thread that took it. */
    private static JsonObject echo() throws InterruptedException {
        JsonObject[] out = new JsonObject[1];
        // Failures are ignored, and idleUntil's result is not checked, so the method returns
        // whatever arrived.
        IMCoreClient.getInstance().request("/test/echo", new HashMap<>(), new ResultCallback2<JsonObject>() {
            public void onSuccess(JsonObject data) {
                out[0] = data;
            }

            public void onFailure(IMError error) {
            }
        });
        HostExample.idleUntil(() -> out[0] != null);
        return out[0];
    }

    /** User 1002 makes a new group with 1001; the server pushes it to 1001. */
    private static String create() {
        JsonObject params = new JsonObject();
        params.addProperty("type", 2);
        // nanoTime keeps each uniqueId distinct across calls.
        params.addProperty("uniqueId", "s" + System.nanoTime());
        JsonArray ids = new JsonArray();
        ids.add(1001);
        params.add("ids", ids);
        return HostExample.asUser(1002, "/v1/conversation/create", params).getAsJsonObject("data")
                .get("conversationId").getAsString();
    }

    @Test
    public void setLogOpenSwitchesTheLog() throws Exception {
        List<String> logs = HostExample.logged(() -> {
            service.setLogOpen(false);
            service.syncConversationList();
            service.setLogOpen(true);
            service.syncConversationList();
        });
        // Of the two syncs, only the one made with the log on writes this line.
        assertEquals(1, logs.stream().filter(m -> m.equals("im-g, syncConversationList")).count());
    }

    @Test
    public void loginStartsSyncAndSocketAndRefusals() throws Exception {
        assertEquals(0, login.get("code"));
        assertTrue(WsChannelManager.getInstance().isConnected());
        assertTrue(seen("onIMInitPageResult[0, "));
        // containsAll checks presence only, not the order of the events.
        assertTrue(events.containsAll(Arrays.asList("onLogin[true, 1001]", "doDBProxy",
                "onGlobalPulling[0, 1]", "onGlobalPulling[0, 0]", "onIMInitResult[0, 0]")));
        assertEquals("fail -9999", beforeInit);
        // The bridge refuses a zero uid and an empty token alike with -1003.
        assertEquals(-1003, HostExample.bridged(cb -> bridge.loginIM(0, "token-alice", cb)).get("code"));
        assertEquals(-1003, HostExample.bridged(cb -> bridge.loginIM(1001, "", cb)).get("code"));
        // A second login during a live session fails with -9999.
        service.login(app, 1001, "token-alice", listener);
        assertTrue(events.contains("fail -9999"));
        String id = create();
        assertTrue(seen("onPullMsg[0, 2]"));
        assertTrue(HostExample.idleUntil(() -> ConversationManager.getInstance().getConversation(id) != null));
    }

    @Test
    public void logoutEmptiesStoresAndLoginWorksAgain() throws Exception {
        String id = create();
        // JsonParser accepts the single quotes and unquoted keys because it parses leniently.
        HostExample.asUser(1002, "/v1/message/send", JsonParser.parseString("{conversationId:'" + id
                + "',message:{uuid:'u" + id + "',msgType:10001,content:'{}'}}").getAsJsonObject());
        // Waits until the message is stored and the bridge counts the conversation, so the logout
        // below has something to clear.
        assertTrue(HostExample.idleUntil(() -> !MessageDao.list(id).isEmpty()
                && bridge.numberOfConversations("dataSource_all") > 0));
        bridge.logoutIM();
        // Logout ends the login and closes the socket before returning.
        assertFalse(IMCoreClient.getInstance().isLoggedIn() || WsChannelManager.getInstance().isConnected());
        assertTrue(ConversationManager.getInstance().getConversationsList().isEmpty() && MessageDao.list(id).isEmpty());
        assertEquals(0, bridge.numberOfConversations("dataSource_all"));
        // The listener-less overload reports logged in right away.
        service.login(app, 1001, "token-alice");
        assertTrue(IMCoreClient.getInstance().isLoggedIn());
        service.logout(); // before the initial sync answers: its late answer stays out
        long end = System.currentTimeMillis() + 500;
        // Idles for 500 ms so that a late answer to the initial sync would have been handled by
        // now.
        HostExample.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(ConversationManager.getInstance().getConversation(id));
        service.login(app, 1001, "token-alice", listener);
        // The success event is already present when login returns.
        assertTrue(events.contains("ok 1001"));
        assertTrue(HostExample.idleUntil(() -> ConversationManager.getInstance().getConversation(id) != null));
        assertTrue(connected());
    }

    @Test
    public void refreshedTokenIsUsedFromThenOn() throws Exception {
        assertTrue(seen("onIMInitResult[0, 0]"));
        events.clear();
        // The server must accept the new token before the refresh uses it.
        HostExample.server.users.get(1001L).token = "token-alice-2";
        bridge.refreshIMToken("token-alice-2");
        // The refresh runs the init sequence again and reconnects the socket.
        assertTrue(seen("onIMInitResult[0, 0]"));
        assertTrue(connected());
        assertEquals("token-alice-2", echo().get("token").getAsString());
        HostExample.server.users.get(1001L).token = "token-alice"; // for the next login
    }

    @Test
    public void refusedTokenReachesListenersStillAdded() throws Exception {
        TokenListener a = recorder(TokenListener.class, "a ");
        TokenListener b = recorder(TokenListener.class, "b ");
        TokenListener c = recorder(TokenListener.class, "c ");
        TokenListener d = recorder(TokenListener.class, "d ");
        service.addTokenListener(a);
        bridge.addTokenListener(b);
        service.addTokenListener(c);
        bridge.addTokenListener(d);
        // Removal through either interface works, and listeners added through the bridge or the
        // service are both notified.
        service.removeTokenListener(c);
        bridge.removeTokenListener(d);
        // The sync that follows meets the changed token over the socket.
        HostExample.server.users.get(1001L).token = "revoked"; // mid-session, over the socket
        service.syncConversationList();
        assertTrue(seen("b onTokenInvalid"));
        HostExample.server.users.get(1001L).token = "token-alice";
        // The behaviour's own onTokenInvalid is recorded without a prefix.
        assertTrue(events.containsAll(Arrays.asList("onTokenInvalid", "a onTokenInvalid")));
        assertFalse(events.contains("c onTokenInvalid") || events.contains("d onTokenInvalid"));
        // Removed so the proxies do not outlive this test.
        service.removeTokenListener(a);
        bridge.removeTokenListener(b);
    }

    @Test
    public void requestsCarryIdentityOverSocketThenHttp() throws Exception {
        JsonObject ws = echo();
        // A thread name starting with ws-peer shows the request went over the socket.
        assertTrue(ws.get("via").getAsString().startsWith("ws-peer"));
        // Header and sec uid come from the recording behaviour's fixed answers.
        assertEquals("7", ws.getAsJsonObject("headers").get("x-game").getAsString());
        assertEquals("sec-1001", ws.get("secUid").getAsString());
        assertEquals(1, ws.get("appId").getAsInt());
        assertEquals("device-1", ws.get("deviceId").getAsString());
        service.disconnectWebSocket();
        // The disconnect takes effect immediately, without waiting.
        assertFalse(WsChannelManager.getInstance().isConnected());
        JsonObject http = echo();
        // With the socket down, the same request goes over HTTP and still carries the sec uid.
        assertFalse(http.get("via").getAsString().startsWith("ws-peer"));
        assertEquals("sec-1001", http.get("secUid").getAsString());
        String id = create(); // no socket takes the push
        service.syncConversationList();
        assertTrue(HostExample.idleUntil(() -> ConversationManager.getInstance().getConversation(id) != null));
        // Reconnects so the socket is up again before the logout in tearDown.
        service.connectWebSocket(app);
        assertTrue(connected());
    }
}
