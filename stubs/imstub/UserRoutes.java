// Stand-in for the IM server's user endpoints.
package imstub;

public class UserRoutes {
    public static void register(ImServer server, ServerData data) {
    }
}
