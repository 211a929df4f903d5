/*
 * Exercises the messaging service and its bridge end to end under Robolectric. Each test logs user
 * 1001 in, has users 1002 and 1003 create conversations and send messages on the server through
 * HostExample.asUser, then waits with idleUntil until the push or sync has reached the local store
 * before checking it. The checks cover chat-room observers, paging, sending, recall and delete.
 * The helpers conv, say and onServer carry server-side actions into local checks, while op, req
 * and bridged turn callback APIs into return values. tearDown logs out after each test, so every
 * test starts from an empty session.
 */
package app.host;

import static app.host.HostExample.bridged;
import static app.host.HostExample.op;
import static app.host.HostExample.req;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.main.WsChannelManager;
import imstub.MessageRoutes;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * The bridge that setUpHost returns; bridge-level calls and logout go through it.
     */
    private IIMBridgeService bridge;
    /**
     * The same session seen through the service interface, looked up only after setUpHost and
     * login.
     */
    private IIMService svc;

    @Before
    public void setUp() throws Exception {
        bridge = HostExample.setUpHost();
        HostExample.login(bridge, 1001, "token-alice");
        svc = ServiceManager.get().getService(IIMService.class);
        // With reverse order off, positions count up from the oldest loaded message, so a new
        // message gets the next position (see "3" after "0","1","2").
        svc.setReverseMessageOrder(false);
        // The paging asserts depend on these numbers: with 3 here, entering a room or calling
        // initMessageList loads three messages, and one older load adds at most two.
        svc.setConfig("1", "srv", false, 3, 2);
    }

    @After
    public void tearDown() {
        // Logging out empties the conversation and message stores, as SessionTest checks, so
        // conversations from one test never leak into the next.
        bridge.logoutIM();
    }

    /** Records a simple observer's last positions, its list changes and updated uuids. */
    static class Obs implements IIMSimpleMessageObserver {
        /**
         * Only the latest change's lists are kept; each call replaces them.
         */
        List<String> ins;
        List<String> rem;
        /**
         * Accumulates every updated uuid across the observer's life, unlike ins and rem.
         */
        List<String> updates = new ArrayList<>();
        /**
         * Counts list changes, so a test can prove a change was held back or not delivered at all.
         */
        int lists;

        @Override
        public void onMessageListChange(String id, int key, List<String> ins, List<String> rem) {
            this.ins = ins;
            this.rem = rem;
            lists++;
        }

        @Override
        public void onMessageUpdate(String id, String uuid) {
            updates.add(uuid);
        }
    }

    private static boolean idle(BooleanSupplier c) throws Exception {
        // Returns idleUntil's boolean so callers can assert that the condition came true.
        return HostExample.idleUntil(c);
    }

    /** A conversation user 1002 makes with this user (and 1003 in a group); it arrives by push. */
    private String conv(int type) throws Exception {
        // Type 2 adds user 1003, making a three-member group; a random uniqueId keeps every call a
        // new conversation.
        JsonObject p = JsonParser.parseString("{\"inbox\":0,\"type\":" + type + ",\"ids\":[1001"
                + (type == 2 ? ",1003" : "") + "],\"uniqueId\":\"" + UUID.randomUUID() + "\"}").getAsJsonObject();
        String id = HostExample.asUser(1002, "/v1/conversation/create", p).getAsJsonObject("data")
                .get("conversationId").getAsString();
        // Waits for the pushed conversation to exist locally; later getConversation calls would
        // otherwise return null.
        assertTrue(idle(() -> svc.getConversation(id) != null));
        return id;
    }

    /** A text another user sends through the server; its uuid (once it arrived here, if wait). */
    private String say(long uid, String id, String text, boolean wait) throws Exception {
        JsonObject m = new JsonObject();
        String uuid = UUID.randomUUID().toString();
        m.addProperty("uuid", uuid);
        m.addProperty("msgType", 10001);
        // The text is spliced into JSON unescaped, so callers pass only plain words without
        // quotes.
        m.addProperty("content", "{\"text\":\"" + text + "\"}");
        JsonObject p = new JsonObject();
        p.addProperty("conversationId", id);
        p.add("message", m);
        // The server answers with the index it gave the message; that index is what the local
        // conversation will report.
        long index = HostExample.asUser(uid, "/v1/message/send", p).getAsJsonObject("data").get("index").getAsLong();
        // When wait is false the short-circuit skips waiting entirely; this is used while the
        // socket is down, when the message can only arrive through a later sync.
        assertTrue(!wait || idle(() -> svc.getConversation(id).lastMessageIndex == index));
        return uuid;
    }

    /** A message on the server as user 1002 sees it, or null. */
    private static JsonObject onServer(String id, String uuid) {
        // Scans every message of every conversation in user 1002's inbox 0; a null result shows a
        // message never reached the server, as with addMessage.
        JsonObject p = JsonParser.parseString("{\"inbox\":0}").getAsJsonObject();
        for (JsonElement c : HostExample.asUser(1002, "/v1/conversation/list", p).getAsJsonObject("data")
                .getAsJsonArray("conversations")) {
            for (JsonElement m : c.getAsJsonObject().getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("uuid").getAsString().equals(uuid)) {
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int code(Object[] op) {
        // op yields an array whose first slot is the MsgOpResult and whose second is the message.
        return ((MsgOpResult) op[0]).resultCode;
    }

    private static File image(byte[] bytes) throws Exception {
        // A random name under the app's files directory keeps images from different calls apart.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), UUID.randomUUID() + ".png");
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void chatRoomObserversPauseExitAndInit() throws Exception {
        String id = conv(2);
        for (int i = 0; i < 5; i++) {
            say(1002, id, "m" + i, true);
        }
        Obs o = new Obs();
        // Five messages exist but only the first page of three is loaded, reported as positions 0
        // to 2 with nothing removed.
        svc.enterChatRoom(id, o);
        assertEquals(asList("0", "1", "2"), o.ins);
        assertEquals(0, o.rem.size());
        assertEquals(3, svc.getMessageCount(id));
        List<IMMessage> full = new ArrayList<>();
        List<IMMessage> updated = new ArrayList<>();
        // A second observer of the full-message kind on the same room; it immediately receives the
        // three loaded messages.
        svc.enterChatRoom(id, new IIMMessageObserver() {
            @Override
            public void onMessageListChange(String c, List<IMMessage> messages) {
                full.clear();
                full.addAll(messages);
            }

            @Override
            public void onMessageUpdate(String c, IMMessage message) {
                updated.add(message);
            }
        });
        assertEquals(3, full.size());
        // Sending one's own message notifies both observers: the simple one sees position 3 and
        // the full list grows to four.
        assertEquals(0, code(op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("mine"), l))));
        assertEquals(asList("3"), o.ins);
        assertEquals(4, full.size());
        // The last update carries msgStatus 2; the same value is asserted for a completed send in
        // the other tests.
        assertEquals(2, updated.get(updated.size() - 1).msgStatus);
        assertEquals(full.get(3).uuid, o.updates.get(o.updates.size() - 1));
        // stopped: the calls wait for resume
        svc.stopChatRoom(id);
        // Snapshot of the change count taken before the stop, compared after stop, resume and
        // exit.
        int lists = o.lists;
        say(1002, id, "held", true);
        // While stopped, the pushed message produces no list change.
        assertEquals(lists, o.lists);
        svc.resumeChatRoom(id);
        // Resume delivers the held change exactly once, at position 4, bringing the count to five.
        assertEquals(lists + 1, o.lists);
        assertEquals(asList("4"), o.ins);
        assertEquals(5, svc.getMessageCount(id));
        svc.exitChatRoom(id);
        // Exiting unloads the room's message list.
        assertEquals(0, svc.getMessageCount(id));
        say(1002, id, "gone", true);
        // After exit the observer is no longer called, even for a new message.
        assertEquals(lists + 1, o.lists);
        svc.initMessageList(id);
        // initMessageList reloads only a first page: three of the seven messages now on the
        // server.
        assertEquals(3, svc.getMessageList(id).size());
    }

    @Test
    public void messageListPagesPositionsAndCodes() throws Exception {
        // Lowers the first page to two, so seven messages take one initial load plus three older
        // pages (2, 2, 2, then 1).
        svc.setConfig("1", "srv", false, 2, 2);
        String id = conv(2);
        List<String> u = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            u.add(say(1002, id, "p" + i, true));
        }
        // A freshly created conversation with no messages reports hasMore false.
        assertFalse(svc.getConversation(conv(2)).hasMore);
        svc.enterChatRoom(id, new Obs());
        assertEquals(2, svc.getMessageCount(id));
        // req returns true when the load succeeds; one page of two brings the loaded count to
        // four.
        assertEquals(true, req(l -> svc.loadOldMessages(id, l)));
        assertEquals(4, svc.getMessageCount(id));
        assertTrue(svc.getConversation(id).hasMore);
        svc.loadOldMessages(id);
        // The second of these loads finds only one older message left, so the count stops at seven
        // and hasMore turns false.
        svc.loadOldMessages(id);
        assertEquals(7, svc.getMessageCount(id));
        assertFalse(svc.getConversation(id).hasMore);
        assertEquals(u.get(0), svc.getMessageList(id).get(0).uuid);
        assertEquals(u.get(6), svc.getMessageByPosition(id, 6).uuid);
        // Position 7 is one past the last of seven loaded messages, so the lookup yields null
        // instead of failing.
        assertNull(svc.getMessageByPosition(id, 7));
        assertEquals(3, svc.getMessagePosition(id, u.get(3)));
        assertEquals("{\"text\":\"p3\"}", svc.getLoadMessage(id, u.get(3)).content);
        // pulled by a sync, not a push: loaded by loadNewMessages, a page at a time
        svc.disconnectWebSocket();
        // The socket must be down first, or the three messages below would arrive by push.
        assertTrue(idle(() -> !WsChannelManager.getInstance().isConnected()));
        for (int i = 0; i < 3; i++) {
            say(1002, id, "n" + i, false);
        }
        svc.syncConversationList();
        // Seven earlier messages plus three new ones make the last index 10.
        assertTrue(idle(() -> svc.getConversation(id).lastMessageIndex == 10));
        // The sync updates the conversation but not its loaded list; new messages wait for
        // loadNewMessages.
        assertEquals(7, svc.getMessageCount(id));
        assertEquals(true, req(l -> svc.loadNewMessages(id, l)));
        // Loading newer messages uses the same page size of two: 7 becomes 9, then 9 becomes 10.
        assertEquals(9, svc.getMessageCount(id));
        svc.loadNewMessages(id);
        assertEquals(10, svc.getMessageCount(id));
        // the registry's codes: empty id, no model, no conversation
        assertEquals(-1003, ((IMErrorInfo) req(l -> svc.loadOldMessages("", l))).code);
        assertEquals(-9999, ((IMErrorInfo) req(l -> svc.loadNewMessages("0:2:none", l))).code);
        svc.initMessageList("0:2:none");
        // Once initMessageList has run for the unknown id, the refusal changes from -9999 to
        // -1001.
        assertEquals(-1001, ((IMErrorInfo) req(l -> svc.loadOldMessages("0:2:none", l))).code);
    }

    @Test
    public void bridgeChatRoomIndexesAndLoads() throws Exception {
        String id = conv(2);
        List<String> u = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            u.add(say(1002, id, "b" + i, true));
        }
        List<List<String>> ins = new ArrayList<>();
        // Entering through the bridge loads the same first page of three as enterChatRoom.
        bridge.userWillEnterCurrentConversation(id, new IIMSimpleMessageObserver() {
            @Override
            public void onMessageListChange(String c, int key, List<String> i, List<String> r) {
                ins.add(i);
            }

            @Override
            public void onMessageUpdate(String c, String uuid) {
            }
        });
        assertEquals(asList("0", "1", "2"), ins.get(0));
        assertEquals(3, bridge.numberOfMessages(id));
        // index 0 is the newest with the reverse order off and on
        assertEquals(u.get(3), bridge.messageAtIndex(id, 0).messageID);
        assertEquals(u.get(1), bridge.messageAtIndex(id, 2).messageID);
        svc.setReverseMessageOrder(true);
        // Reading the list after the switch shows the bridge indices staying the same under either
        // order.
        svc.getMessageList(id);
        assertEquals(u.get(3), bridge.messageAtIndex(id, 0).messageID);
        assertEquals(u.get(1), bridge.messageAtIndex(id, 2).messageID);
        svc.setReverseMessageOrder(false);
        // The bridge's load calls return 0 on success; only one older message remained, so the
        // count reaches four.
        assertEquals(0, bridge.loadOlderMessages(id, null));
        assertEquals(4, bridge.numberOfMessages(id));
        assertEquals(asList("3"), ins.get(ins.size() - 1)); // the older one, last counted from the newest
        // Loading newer with nothing newer still returns 0.
        assertEquals(0, bridge.loadNewerMessages(id, null));
        // An unknown conversation gets 3 from both load calls, the same code sendMessage returns
        // for it below.
        assertEquals(3, bridge.loadOlderMessages("0:2:none", null));
        assertEquals(3, bridge.loadNewerMessages("0:2:none", null));
        assertEquals("b3", bridge.getMessageWithID(id, u.get(3)).getTextContent());
        bridge.userWillExitCurrentConversation(id);
        assertEquals(0, bridge.numberOfMessages(id));
        // After exiting, the bridge no longer finds the message by id, although it still exists.
        assertNull(bridge.getMessageWithID(id, u.get(3)));
    }

    @Test
    public void sendTextVoiceImageIMMessageAddAndRefusals() throws Exception {
        String id = conv(2);
        // Slot 1 of op holds the sent message, with status 2 and a positive msgId and index.
        IMMessage hi = (IMMessage) op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("hi"), l))[1];
        assertEquals(2, hi.msgStatus);
        assertTrue(hi.msgId > 0 && hi.index > 0);
        assertEquals(hi.uuid, svc.getConversation(id).lastMessage.uuid);
        // Fetching by uuid returns the stored message with the server's msgId.
        assertEquals(hi.msgId, ((IMMessage) req(l -> svc.getMessage(id, hi.uuid, l))).msgId);
        Object[] r = op(l -> svc.sendMessage(id, MsgSendData.constructSendVoiceMsgData("v1"), l));
        assertEquals(0, code(r));
        assertEquals("v1", ((IMMessage) r[1]).getVoiceIdFromContent());
        // an image: upload URL, the bytes to it, then the send
        byte[] bytes = {1, 2, 3, 4};
        MsgSendData.ImgSendData d = new MsgSendData.ImgSendData();
        d.path = image(bytes).getPath();
        d.mimeType = "image/png";
        // realWidth reappears as the imageWidth parsed from the sent content.
        d.realWidth = 4;
        List<String> ev = new ArrayList<>();
        MediaMsgUploadListener ml = new MediaMsgUploadListener() {
            public void onUploadProgress(String s) {
                ev.add("progress");
            }

            public void onUploadSuccess(String s, boolean b) {
                ev.add("success");
            }

            public void onUploadFail(String s, boolean b) {
                ev.add("fail");
            }

            public void onGetUrlSuccess(String s, boolean b) {
                // Records the local status of the conversation's last message at the moment the
                // URL arrives; the assert expects 1, so the message is stored before the upload
                // starts.
                ev.add("url " + svc.getConversation(id).lastMessage.msgStatus);
            }

            public void onGetUrlFail(String s, boolean b) {
                ev.add("urlFail");
            }
        };
        r = op(l -> svc.sendMessage(id, MsgSendData.constructSendImgMsgData(d, ml), l));
        assertEquals(0, code(r));
        // The full order: URL, a single progress, success, with no failure callback.
        assertEquals(asList("url 1", "progress", "success"), ev);
        IMMessage img = (IMMessage) r[1];
        // MessageRoutes.files maps each remote URL to the bytes uploaded there, so this proves the
        // file's bytes were sent.
        assertArrayEquals(bytes, MessageRoutes.files.get(img.attachments.get(0).remoteUrl));
        assertEquals(4, img.getImgDataFromContent().imageWidth);
        // The server's copy carries the same remote URL as the local message.
        assertEquals(img.attachments.get(0).remoteUrl, onServer(id, img.uuid).getAsJsonArray("attachments")
                .get(0).getAsJsonObject().get("remoteUrl").getAsString());
        IMMessage x = new IMMessage();
        x.uuid = UUID.randomUUID().toString();
        x.conversationId = id;
        x.msgType = 10001;
        x.content = "{\"text\":\"im\"}";
        // A hand-built IMMessage is sent through the overload with a null third argument.
        assertEquals(0, code(op(l -> svc.sendMessage(id, x, null, l))));
        assertEquals("{\"text\":\"im\"}", onServer(id, x.uuid).get("content").getAsString());
        // added: stored as sent, not on the server
        r = op(l -> svc.addMessage(id, MsgSendData.constructSendTextMsgData("local"), l));
        assertEquals(0, code(r));
        assertEquals(2, ((IMMessage) r[1]).msgStatus);
        // Added messages never reach the server.
        assertNull(onServer(id, ((IMMessage) r[1]).uuid));
        assertEquals(((IMMessage) r[1]).uuid, svc.getConversation(id).lastMessage.uuid);
        // it keeps its place: a later message comes after it
        say(1002, id, "after", true);
        r = op(l -> svc.sendMessage(id, (MsgSendData) null, l));
        // A null send payload is refused with code 2 and no message.
        assertEquals(2, code(r));
        assertNull(r[1]);
        assertEquals(3, code(op(l -> svc.sendMessage("0:2:none", MsgSendData.constructSendTextMsgData("x"), l))));
        // debug mode, set by the bridge's config: the shark keys, message type by conversation type
        GMIMConfig config = new GMIMConfig();
        config.roleID = "role-9";
        config.serverID = 42;
        config.isNeedShark = true;
        // isNeedShark turns on the extra ext keys for every message made after this call.
        bridge.configIM(config);
        IMMessage m = (IMMessage) op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("d"), l))[1];
        // In the group conversation the type key is "202"; in the single conversation below it is
        // "203".
        assertEquals("202", m.ext.get("a:im_shark_msg_type"));
        assertEquals("42 role-9 open-1", m.ext.get("a:im_shark_server_id") + " " + m.ext.get("a:im_shark_sender_role_id")
                + " " + m.ext.get("a:im_shark_sender_open_id"));
        String single = conv(1);
        m = (IMMessage) op(l -> svc.addMessage(single, MsgSendData.constructSendTextMsgData("d"), l))[1];
        // addMessage fills the same keys as sendMessage.
        assertEquals("203", m.ext.get("a:im_shark_msg_type"));
    }

    @Test
    public void bridgeSendTextImageSkippedAndConstructImage() throws Exception {
        String id = conv(2);
        // The room must be entered so that getMessageWithID can find the sent messages in the
        // loaded list.
        bridge.userWillEnterCurrentConversation(id, new Obs());
        Map<String, Object> r = bridged(cb -> bridge.sendMessage(id, bridge.constructTextMessage("gm"), cb));
        // The bridge callback map carries the result as JSON under "ret" and the message uuid
        // under "messageId".
        assertEquals(0, new Gson().fromJson((String) r.get("ret"), MsgOpResult.class).resultCode);
        assertEquals("gm", bridge.getTextContent(bridge.getMessageWithID(id, (String) r.get("messageId"))));
        r = bridged(cb -> bridge.sendMessage(id, bridge.constructVoiceMessage("voice-7"), cb));
        assertEquals("voice-7", bridge.getVoiceId(bridge.getMessageWithID(id, (String) r.get("messageId"))));
        File f = image(new byte[]{5, 6});
        // A path to a file that does not exist yields null instead of a message.
        assertNull(bridge.constructImageMessageSync(f.getPath() + ".missing", 8, 6, "image/png", null, 1, 1, 2, 2));
        GMIMSendMessage im = bridge.constructImageMessageSync(f.getPath(), 8, 6, "image/png", null, 1, 1, 2, 2);
        r = bridged(cb -> bridge.sendMessage(id, im, cb));
        assertEquals(0, new Gson().fromJson((String) r.get("ret"), MsgOpResult.class).resultCode);
        GMIMImage g = bridge.getImage(bridge.getMessageWithID(id, (String) r.get("messageId")));
        // The image keeps the local path as its origin URL, and the 8 and 6 passed in become its
        // width and height.
        assertEquals(f.getPath(), g.originImageURL);
        assertEquals(8, g.imageWidth);
        assertEquals(6, g.imageHeight);
        assertEquals(2, g.previewImageWidth);
        int n = bridge.numberOfMessages(id);
        r = bridged(cb -> bridge.sendMessage(id, bridge.skipRealSendAndMarkAsSent(bridge.constructTextMessage("s")), cb));
        // A skipped send reports messageId as the long 0 instead of a uuid.
        assertEquals(0L, r.get("messageId"));
        // The message is still added locally, as the newest (index 0).
        assertEquals(n + 1, bridge.numberOfMessages(id));
        assertEquals("s", bridge.messageAtIndex(id, 0).getTextContent());
        // It never reached the server, so the last message keeps msgId 0.
        assertEquals(svc.getConversation(id).lastMessage.msgId, 0);
        // not a file: read as a content Uri and copied to the cache
        r = bridged(cb -> bridge.constructImageMessage("file://" + f.getPath(), 8, 6, "image/png", null, 1, 1, 2, 2, cb));
        assertEquals(true, r.get("success"));
        String copy = new Gson().fromJson((String) r.get("sendMessage"), GMIMSendMessage.class).oImageInfo.originImageURL;
        assertTrue(copy.startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        // The cached copy holds the same two bytes as the source file.
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void resendRecallDelete() throws Exception {
        String id = conv(2);
        String members = "{\"conversationId\":\"" + id + "\",\"uids\":[1001]}";
        // Removing 1001 from the group makes the next sends fail.
        HostExample.asUser(1002, "/v1/conversation/members/remove", JsonParser.parseString(members).getAsJsonObject());
        Object[] r = op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("again"), l));
        // The failed send still returns the message, with status 3 and code -9999.
        assertEquals(-9999, code(r));
        String uuid = ((IMMessage) r[1]).uuid;
        assertEquals(3, ((IMMessage) r[1]).msgStatus);
        String u1 = ((IMMessage) op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("a"), l))[1]).uuid;
        // Re-adding 1001 lets the resends below succeed.
        HostExample.asUser(1002, "/v1/conversation/members/add", JsonParser.parseString(members).getAsJsonObject());
        assertEquals(0, bridged(cb -> bridge.resendMessage(id, u1, cb)).get("code"));
        // Resending the first failed message gives it status 2.
        r = op(l -> svc.resendMessage(id, uuid, l));
        assertEquals(0, code(r));
        assertEquals(2, ((IMMessage) r[1]).msgStatus);
        // recalled: here and for the other member
        IMMessage rec = (IMMessage) req(l -> svc.recallMessage(id, uuid, l));
        assertTrue(rec.recalled);
        // The recall records 1001 as recaller and keeps the original text in recalledContent.
        assertEquals(1001, rec.recallerUserID);
        assertEquals("{\"text\":\"again\"}", rec.recalledContent);
        // The server marks the message through the ext key s:is_recalled.
        assertEquals("true", onServer(id, uuid).getAsJsonObject("ext").get("s:is_recalled").getAsString());
        String other = say(1002, id, "theirs", true);
        // Recalling another member's message is refused with an IMErrorInfo.
        assertTrue(req(l -> svc.recallMessage(id, other, l)) instanceof IMErrorInfo);
        String u2 = ((IMMessage) op(l -> svc.sendMessage(id, MsgSendData.constructSendTextMsgData("b"), l))[1]).uuid;
        assertEquals(0, bridged(cb -> bridge.recallMessage(id, u2, cb)).get("code"));
        // deleted here only, and for good
        assertTrue(((IMMessage) op(l -> svc.deleteMessage(id, u2, l))[1]).deleted);
        // Deleting u2, the newest message, makes other the last message again.
        assertEquals(other, svc.getConversation(id).lastMessage.uuid);
        assertEquals(0, bridged(cb -> bridge.deleteMessageID(id, other, cb)).get("code"));
        // The fallback is uuid rather than u1, since uuid was resent after u1.
        assertEquals(uuid, svc.getConversation(id).lastMessage.uuid);
        // Deletion is local only; the server keeps both messages.
        assertTrue(onServer(id, u2) != null && onServer(id, other) != null);
        say(1002, id, "later", true);
        svc.enterChatRoom(id, new Obs());
        assertEquals(u1, svc.getLoadMessage(id, u1).uuid);
        // After a new push and reloading the room, u1 is back in the list but the deleted u2 is
        // not.
        assertNull(svc.getLoadMessage(id, u2));
    }

    @Test
    public void receivedInOpenRoomOrLocalPush() throws Exception {
        String open = conv(2);
        String closed = conv(2);
        Obs o = new Obs();
        svc.enterChatRoom(open, o);
        say(1002, open, "r1", true);
        // Pushed messages go straight into an open room, starting at position 0.
        assertEquals(asList("0"), o.ins);
        String u = say(1003, open, "r2", true);
        assertEquals(asList("1"), o.ins);
        IMConversation c = svc.getConversation(open);
        assertEquals(u, c.lastMessage.uuid);
        // Both received messages count as unread even though the room is open.
        assertEquals(2, c.unreadCount);
        // The sender profile of user 1003 is attached to the received message.
        assertEquals("Carol", bridge.getMessageWithID(open, u).senderProfile.senderNickName);
        // A message for a conversation whose room is not entered produces a log line starting with
        // onLocalPush.
        assertTrue(HostExample.logged(() -> say(1002, closed, "r3", true)).stream().anyMatch(s -> s.startsWith("onLocalPush")));
        assertEquals(1, svc.getConversation(closed).unreadCount);
        // The closed conversation's message does not reach the open room's list.
        assertEquals(2, svc.getMessageCount(open));
    }
}
