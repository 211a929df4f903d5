// Stand-in for the IM server's message endpoints.
package imstub;

public class MessageRoutes {
    public static void register(ImServer server, ServerData data) {
    }
}
