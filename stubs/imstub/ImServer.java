// Stand-in for the IM server: HTTP and a WebSocket on loopback, with users, conversations,
// messages, block lists and broadcast channels kept in memory. Not the real server.
package imstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
    public static final int OK = 0;
    public static final int BAD_REQUEST = 1;
    public static final int TOKEN_INVALID = 2;
    public static final int NOT_FOUND = 3;
    public static final int FORBIDDEN = 4;
    public static final int BLOCKED = 5;

    /** Answers one request of a known user; returns a response made by ok() or fail(). */
    public interface Route {
        JsonObject handle(User user, JsonObject body);
    }

    public static class User {
        public long uid;
        public String token;
        public String nickname;
        public String avatar;
        public String signature;

        /** The user's profile as answers give it. */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("userId", uid);
            o.addProperty("nickname", nickname);
            o.addProperty("avatar", avatar);
            o.addProperty("signature", signature);
            return o;
        }
    }

    public static final Gson GSON = new Gson();

    public final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<WsPeer> sockets = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private ServerSocket ws;
    private long logId;

    /** Starts both servers on free loopback ports with the users of a tab-separated file. */
    public static ImServer start(File usersFile) throws Exception {
        ImServer server = new ImServer();
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            User user = new User();
            user.uid = Long.parseLong(f[0]);
            user.token = f[1];
            user.nickname = f[2];
            user.avatar = f[3];
            user.signature = f[4];
            server.users.put(user.uid, user);
        }
        ServerData data = new ServerData(server.users);
        ConversationRoutes.register(server, data);
        MessageRoutes.register(server, data);
        BroadcastRoutes.register(server, data);
        UserRoutes.register(server, data);
        server.startHttp();
        server.startWs();
        return server;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public String httpHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsHost() {
        return "ws://127.0.0.1:" + ws.getLocalPort() + "/ws";
    }

    public static JsonObject ok(JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", OK);
        response.add("data", data == null ? new JsonObject() : data);
        return response;
    }

    public static JsonObject fail(int status, long checkCode, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("checkCode", checkCode);
        response.addProperty("checkMsg", message);
        return response;
    }

    /** Sends a push frame to every open socket of the user. */
    public void push(long uid, JsonObject frame) {
        for (WsPeer peer : sockets) {
            if (peer.user.uid == uid) {
                peer.sendText(frame.toString());
            }
        }
    }

    public synchronized JsonObject answer(String path, byte[] bytes) {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return fail(BAD_REQUEST, 0, "bad json");
        }
        User user = body.has("uid") ? users.get(body.get("uid").getAsLong()) : null;
        if (user == null || !body.has("token") || !user.token.equals(body.get("token").getAsString())) {
            return fail(TOKEN_INVALID, 0, "token invalid");
        }
        Route route = routes.get(path);
        JsonObject response = route == null ? fail(NOT_FOUND, 0, "no route " + path) : route.handle(user, body);
        response.addProperty("logId", String.valueOf(++logId));
        return response;
    }

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] in = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            byte[] out;
            int code = 200;
            if (!routes.containsKey(path)) {
                code = 404;
                out = ("no route " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                out = answer(path, in).toString().getBytes(StandardCharsets.UTF_8);
            }
            respond(exchange, code, "application/json", out);
        });
        // an upload's address (MessageRoutes hands it out): a POST stores the raw bytes with their
        // content type and is answered with the file's URL; a GET is answered with them
        http.createContext("/upload/", exchange -> {
            String url = httpHost() + exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                MessageRoutes.files.put(url, readAll(exchange.getRequestBody()));
                MessageRoutes.fileTypes.put(url, Objects.toString(
                        exchange.getRequestHeaders().getFirst("Content-Type"), "application/octet-stream"));
                respond(exchange, 200, "application/json", ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (MessageRoutes.files.containsKey(url)) {
                respond(exchange, 200, MessageRoutes.fileTypes.get(url), MessageRoutes.files.get(url));
            } else {
                respond(exchange, 404, "text/plain", "no such upload".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void startWs() throws IOException {
        ws = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!ws.isClosed()) {
                try {
                    Socket socket = ws.accept();
                    Thread reader = new Thread(() -> serve(socket), "ws-peer");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return; // stopped
                }
            }
        }, "ws-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * One client: the handshake (a known token is taken in before the client sees it open; an
     * unknown one is closed with 4001), then its requests, each answered on its socket.
     */
    private void serve(Socket socket) {
        WsPeer peer = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            peer = new WsPeer(socket, in);
            String token = query(readLine(in).split(" ")[1]).get("token");
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            synchronized (peer) { // a push waits for the handshake's answer
                for (User user : users.values()) {
                    if (user.token.equals(token)) {
                        peer.user = user;
                        sockets.add(peer);
                    }
                }
                peer.accept(key);
            }
            if (peer.user == null) {
                peer.close(4001, "token invalid");
                return;
            }
            int[] opcode = new int[1];
            while (true) {
                byte[] payload = peer.read(opcode);
                if (opcode[0] == WsPeer.TEXT) {
                    JsonObject frame = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    byte[] data = Base64.getDecoder().decode(frame.get("data").getAsString());
                    JsonObject answer = new JsonObject();
                    answer.add("requestId", frame.get("requestId"));
                    answer.add("response", answer(frame.get("path").getAsString(), data));
                    peer.sendText(answer.toString());
                } else if (opcode[0] == WsPeer.PING) {
                    peer.send(WsPeer.PONG, payload);
                } else if (opcode[0] == WsPeer.CLOSE) {
                    peer.send(WsPeer.CLOSE, payload);
                    return;
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            if (peer != null) {
                sockets.remove(peer);
                peer.close();
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> params = new HashMap<>();
        int q = resource.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
