/*
 * Boots the IM module inside Robolectric for tests. setUpHost starts the local ImServer, registers
 * the IM, bridge and network services, fills the SDK config with the server's hosts and calls
 * IMService.onInit; login then signs in through the bridge. The other helpers make asynchronous
 * answers synchronous: a callback stores its value while idleUntil pumps the main looper until
 * that value appears. asUser sends requests as other users straight to the server. Calls must come
 * in the order setUpHost, then login, then the calls under test.
 */
package app.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.RetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.bridge.IMBridgeService;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.main.WsChannelManager;
import imstub.ImServer;
import timber.log.Timber;

/**
 * The host's part under Robolectric: the IM server stand-in, the services, the SDK config and
 * onInit; then a login through the bridge. Run: mvn -B -q test -Dtest=HostExample -Duid=1001 -Dtoken=token-alice
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Static and null until the first setUpHost; asUser reads user tokens from it.
     */
    public static ImServer server;

    /**
     * Starts the server stand-in once, registers the services and calls IMService.onInit.
     */
    public static synchronized IIMBridgeService setUpHost() throws Exception {
        // The null check runs under the class lock, so concurrent setups start only one server,
        // and later calls reuse it.
        if (server == null) {
            // The server's user table, with ids and tokens, is read from a TSV path relative to
            // the working directory.
            server = ImServer.start(new File("stubs/imstub/users.tsv"));
        }
        Application application = RuntimeEnvironment.getApplication();
        // New service instances are created and registered on every call, even when the server is
        // reused.
        IMService imService = new IMService();
        IMBridgeService bridge = new IMBridgeService();
        ServiceManager.get().registerService(IIMService.class, imService);
        ServiceManager.get().registerService(IIMBridgeService.class, bridge);
        ServiceManager.get().registerService(IRetrofitService.class, new RetrofitService());
        IMConfig imConfig = new IMConfig();
        // The IM hosts point at the local server, and only inbox 0 is configured.
        imConfig.httpHost = server.httpHost();
        imConfig.wsHost = server.wsHost();
        imConfig.inboxes = new int[]{0};
        imConfig.aid = 1;
        imConfig.service = 1;
        imConfig.method = 1;
        SdkConfig config = new SdkConfig();
        config.imConfig = imConfig;
        SdkCoreData.getInstance().setAppContext(application);
        SdkCoreData.getInstance().setConfig(config);
        // The ids are set before onInit, which runs last and so sees the whole setup.
        AppLogContext.getInstance().setServerDeviceId("device-1");
        AppLogContext.getInstance().setInstallId("install-1");
        GameSdkConfig.setUniqueId("open-1");
        imService.onInit(application, config);
        return bridge;
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep bound the wait to about 5 seconds plus idle time.
        // Robolectric runs main-looper tasks when idle() drains them, so each round drains the
        // queue before checking.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep lets work on other threads, such as network I/O, advance between rounds.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Logs in through the bridge and waits for the socket, which must come up; the answer map.
     */
    public static Map<String, Object> login(IIMBridgeService bridge, long uid, String token) throws Exception {
        Object[] result = new Object[1];
        // Both callbacks store the same map, so the caller tells success from failure by its
        // contents.
        bridge.loginIM(uid, token, new GMRequestCallback() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                result[0] = map;
            }

            @Override
            public void onFailed(Map<String, Object> map) {
                result[0] = map;
            }
        });
        // The wait is on the socket, not the callback, so the returned map is null if the callback
        // has not run by then.
        assertTrue("the socket came up", idleUntil(() -> WsChannelManager.getInstance().isConnected()));
        return (Map<String, Object>) result[0];
    }

    /**
     * A request to the server stand-in as another user, e.g. to send to this one.
     */
    public static JsonObject asUser(long uid, String path, JsonObject params) {
        // The uid and that user's token from the server's table are added to params, which is
        // changed in place.
        params.addProperty("uid", uid);
        params.addProperty("token", server.users.get(uid).token);
        // The JSON bytes go straight to server.answer, and its JSON reply is returned.
        return server.answer(path, params.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An IMRequestListener's answer, waited for: the result or the IMErrorInfo.
     */
    public static Object req(Consumer<IMRequestListener> call) throws Exception {
        Object[] out = new Object[1];
        // The raw IMRequestListener lets one helper serve any result type; the caller casts the
        // returned Object.
        call.accept(new IMRequestListener<Object>() {
            @Override
            public void onSuccess(Object t) {
                out[0] = t;
            }

            @Override
            public void onFailure(IMErrorInfo e) {
                out[0] = e;
            }
        });
        // Null means "not answered yet", so a listener that answers onSuccess(null) fails this
        // assertion after the timeout.
        assertTrue(idleUntil(() -> out[0] != null));
        return out[0];
    }

    /**
     * The bridge's answer map, waited for, with "ok" telling which callback ran.
     */
    public static Map<String, Object> bridged(Consumer<GMRequestCallback> call) throws Exception {
        Object[] out = new Object[1];
        call.accept(new GMRequestCallback() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                // Marking "ok" in the answer map itself lets callers check either outcome through
                // one return value.
                map.put("ok", true);
                out[0] = map;
            }

            @Override
            public void onFailed(Map<String, Object> map) {
                map.put("ok", false);
                out[0] = map;
            }
        });
        assertTrue(idleUntil(() -> out[0] != null));
        return (Map<String, Object>) out[0];
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * The messages Timber logged while the step ran.
     */
    public static List<String> logged(Step step) throws Exception {
        // A CopyOnWriteArrayList, because Timber calls log on whatever thread does the logging.
        List<String> logs = new CopyOnWriteArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        };
        // Planting adds to any trees already planted; the finally uproots this one even if the
        // step throws.
        Timber.plant(tree);
        try {
            step.run();
        } finally {
            Timber.uproot(tree);
        }
        return logs;
    }

    /**
     * A MsgOpListener's answer, waited for: the result and the message.
     */
    public static Object[] op(Consumer<MsgOpListener> call) throws Exception {
        Object[] out = new Object[2];
        call.accept((r, m) -> {
            // out[1] is stored before out[0] because the wait watches out[0]; the other order
            // could end the wait before the message is stored.
            out[1] = m;
            out[0] = r;
        });
        assertTrue(idleUntil(() -> out[0] != null));
        return out;
    }

    @Test
    public void start() throws Exception {
        IIMBridgeService bridge = setUpHost();
        // uid and token come from the -Duid and -Dtoken system properties and fall back to the
        // first test user.
        long uid = Long.parseLong(System.getProperty("uid", "1001"));
        String token = System.getProperty("token", "token-alice");
        System.out.println("loginIM: " + login(bridge, uid, token));
        // Logging out ends the session this run opened.
        bridge.logoutIM();
    }
}
