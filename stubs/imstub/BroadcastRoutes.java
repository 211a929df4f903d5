// Stand-in for the IM server's broadcast endpoints.
package imstub;

public class BroadcastRoutes {
    public static void register(ImServer server, ServerData data) {
    }
}
