/*
 * Robolectric tests that drive broadcast messaging, user profiles and block lists end to end
 * against the local ImServer. They go through both the IIMService listener API and the
 * IIMBridgeService map API. Each test starts with setUpHost and a login as user 1001, and logs out
 * afterwards. Other users act by calling the server directly through HostExample.asUser, so a test
 * can seed broadcasts or blocks without a second client. The helpers req, op and bridged turn each
 * asynchronous answer into a return value by running the main looper until it arrives.
 */
package app.host;

import static app.host.HostExample.bridged;
import static app.host.HostExample.op;
import static app.host.HostExample.req;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BroadcastUserTest {
    private IIMBridgeService bridge;
    private IIMService service;

    @Before
    public void setUp() throws Exception {
        bridge = HostExample.setUpHost();
        // login asserts that the socket connected, so every test fails early if setup cannot reach
        // the server.
        HostExample.login(bridge, 1001, "token-alice");
        // The listener-style service is fetched from ServiceManager, where setUpHost registered
        // it.
        service = ServiceManager.get().getService(IIMService.class);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so every test ends its session.
        bridge.logoutIM();
    }

    /** A broadcast as another user, straight to the server. */
    private static void broadcastAs(long uid, long shortId, String text) {
        // The uuid is built from uid and text, so each sender and text pair is a distinct message.
        // The content is hand-built JSON, so text must not contain quotes or backslashes.
        JsonObject message = new JsonObject();
        message.addProperty("uuid", "as-" + uid + "-" + text);
        message.addProperty("shortId", shortId);
        message.addProperty("msgType", 10001);
        message.addProperty("content", "{\"text\":\"" + text + "\"}");
        JsonObject params = new JsonObject();
        params.addProperty("inbox", 0);
        params.add("message", message);
        // Asserting status 0 here makes a seeding failure show up at its source rather than in
        // later counts or pages.
        assertEquals(0, HostExample.asUser(uid, "/v1/broadcast/send", params).get("status").getAsInt());
    }

    /**
     * Only short id and type are set; count is left at 0 for the server's answer to supply.
     */
    private static IMConversationUserCount count(long shortId) {
        IMConversationUserCount c = new IMConversationUserCount();
        c.conversationShortId = shortId;
        c.conversationType = 4;
        return c;
    }

    @Test
    public void recvNewBroadcastMessagesPagesAfterCursor() throws Exception {
        // User 1002 sends three broadcasts into short id 710, giving the pages below something to
        // split.
        for (String text : new String[]{"b1", "b2", "b3"}) {
            broadcastAs(1002, 710, text);
        }
        // From cursor 0 with limit 2, the service answers b1 and b2 in order with a next cursor of
        // 2.
        IMMsgPageData page = (IMMsgPageData) req(l -> service.broadcastRecvNewMessage(0, 710, 0, 2, l));
        assertEquals(2, page.messageList.size());
        assertTrue(page.messageList.get(0).content.contains("b1"));
        assertEquals(1002, page.messageList.get(1).sender);
        assertEquals(2L, (long) page.nextCursor);
        // Resuming from cursor 2, the bridge returns only b3, and its next cursor moves to 3.
        Map<String, Object> map = bridged(cb -> bridge.loadNewBroadCastMessage("710", 0, 2, 10, cb));
        assertEquals(true, map.get("ok"));
        assertEquals(3L, map.get("nextCursor"));
        assertTrue(map.get("messagesArray").toString().contains("b3"));
        assertTrue(!map.get("messagesArray").toString().contains("b2"));
    }

    @Test
    public void userCountIsTheServersCount() throws Exception {
        // One broadcast by 1002 into 701 makes 701's count 1; nothing is sent to 702.
        broadcastAs(1002, 701, "x");
        List<IMConversationUserCount> counts = (List<IMConversationUserCount>) req(
                l -> service.getUserCount(0, Arrays.asList(count(701), count(702)), l));
        // The test expects the answer in request order, so entry 0 is 701.
        assertEquals(1, counts.get(0).count);
        assertEquals(701, counts.get(0).conversationShortId);
        GMIMBroadCastRet ret = new GMIMBroadCastRet();
        ret.conversationShortId = 701;
        ret.conversationType = 4;
        // The bridge fills counter from the server's count and returns the list as a JSON string
        // under "infosArray".
        Map<String, Object> map = bridged(cb -> bridge.broadCastUserCounter(Collections.singletonList(ret), 0, cb));
        assertEquals("[{\"conversationShortId\":701,\"conversationType\":4,\"counter\":1}]", map.get("infosArray"));
    }

    @Test
    public void userInfoIsTheServersProfile() throws Exception {
        // User 1002's profile comes from the server's user table, with the signature carried as
        // the detail ext info.
        IMDetailUserInfo bob = (IMDetailUserInfo) req(l -> service.getUserInfo(1002, l));
        assertEquals("Bob", bob.getNick_name());
        assertEquals("http://127.0.0.1/avatar/bob.png", bob.getPortrait());
        assertEquals("bob here", bob.getDetail_ext_info());
        assertEquals(1002, bob.getUser_id());
        IMDetailUserInfo carol = (IMDetailUserInfo) req(l -> service.fetchUserInfoInInbox(0, 1003, l));
        assertEquals("Carol", carol.getNick_name());
        // An id that the server does not know fails, and the IMErrorInfo has status 3.
        IMErrorInfo unknown = (IMErrorInfo) req(l -> service.getUserInfo(4242, l));
        assertEquals(3, unknown.status);
        // Through the bridge, the profile is a JSON string keyed by GMIMUserProfile's field names.
        // The unknown id ends in onFailed, which bridged marks as ok=false.
        Map<String, Object> map = bridged(cb -> bridge.fetchUserInfoInInbox(0, 1002, cb));
        assertTrue(map.get("profile").toString().contains("\"userNickName\":\"Bob\""));
        assertEquals(false, bridged(cb -> bridge.fetchUserInfoInInbox(0, 4242, cb)).get("ok"));
    }

    @Test
    public void blockUnblockStatusAndListReachTheCaller() throws Exception {
        // Blocking three users in inbox 6 answers all three ids as changed.
        assertEquals(Arrays.asList(1002L, 1003L, 1004L),
                req(l -> service.modifyUsersBlockList(6, Arrays.asList(1002L, 1003L, 1004L), true, l)));
        assertEquals(true, req(l -> service.fetchUserBlockStatusInInbox(6, 1002, l)));
        // Paging with limit 2 gives 1002 first, with a positive creation time and hasMore. The
        // next page, from first.nextCursor, holds 1004 and ends the list.
        IMBlockListInfo first = (IMBlockListInfo) req(l -> service.fetchBlockListUsersInInbox(6, 0, 2, l));
        assertEquals(1002, first.userList.get(0).userId);
        assertTrue(first.userList.get(0).createTime > 0);
        assertTrue(first.hasMore);
        Map<String, Object> map = bridged(cb -> bridge.fetchBlockListUsersInInbox(6, first.nextCursor, 2, cb));
        assertEquals(false, map.get("hasMore"));
        assertTrue(map.get("blockListUsers").toString().contains("\"userID\":1004"));
        // Unblocking 1003 through the bridge answers the changed ids as a JSON string. After that,
        // 1003's block status reads false.
        map = bridged(cb -> bridge.modifyUsersBlockList(6, Arrays.asList(1003L), false, cb));
        assertEquals("[1003]", map.get("modifiedUsers"));
        assertEquals(false, bridged(cb -> bridge.fetchUserBlockStatusInInbox(6, 1003, cb)).get("isInBlockList"));
    }

    @Test
    public void broadcastSendTextAndImage() throws Exception {
        // A text broadcast built by MsgSendData succeeds, and the returned message has msgStatus
        // 2.
        Object[] text = op(l -> service.broadcastSendMessage(0, 720, MsgSendData.constructSendTextMsgData("s1"), l));
        assertEquals(0, ((MsgOpResult) text[0]).resultCode);
        assertEquals(2, ((IMMessage) text[1]).msgStatus);
        // A hand-built IMMessage for short id 720 goes through the other overload. The null
        // send-data call after it ends in result code 2.
        IMMessage m = new IMMessage();
        m.uuid = "bc-s2";
        m.conversationId = "720";
        m.conversationShortId = 720;
        m.conversationType = 4;
        m.msgType = 10001;
        m.content = "{\"text\":\"s2\"}";
        assertEquals(0, ((MsgOpResult) op(l -> service.broadcastSendMessage(0, m, null, l))[0]).resultCode);
        assertEquals(2, ((MsgOpResult) op(l -> service.broadcastSendMessage(0, 720, null, l))[0]).resultCode);
        GMIMSendMessage s3 = GMIMSendMessage.constructTextMessage("s3");
        assertEquals(true, bridged(cb -> bridge.broadCastSendMessage(s3, 0, "720", cb)).get("ok"));
        File png = File.createTempFile("bcast", ".png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        // A real temp file is needed because constructImageMessage returns null when the path is
        // not a file. url is null, so the local path is what gets sent.
        GMIMSendMessage image = GMIMSendMessage.constructImageMessage(png.getPath(), 4, 3, "image/png", null, 1, 1, 2, 2);
        assertEquals(true, bridged(cb -> bridge.broadCastSendMessage(image, 0, "720", cb)).get("ok"));
        // A null message and an empty conversation id both answer code -9999.
        assertEquals(-9999, bridged(cb -> bridge.broadCastSendMessage(null, 0, "720", cb)).get("code"));
        assertEquals(-9999, bridged(cb -> bridge.broadCastSendMessage(s3, 0, "", cb)).get("code"));
        // Two sends through the service and two through the bridge land in 720. The last one, the
        // image, is from 1001, and its attachment carries a remote http URL.
        IMMsgPageData page = (IMMsgPageData) req(l -> service.broadcastRecvNewMessage(0, 720, 0, 10, l));
        assertEquals(4, page.messageList.size());
        assertEquals(1001, page.messageList.get(3).sender);
        assertTrue(page.messageList.get(3).attachments.get(0).remoteUrl.startsWith("http"));
    }

    @Test
    public void sendAcrossABlockFailsWithItsCheckCode() throws Exception {
        // inbox 1 keeps these blocks away from other tests' conversations
        Object[] created = new Object[1];
        // createConversation answers through a two-argument listener; the wait below holds until
        // the conversation exists, before its id is used.
        service.createConversation(1, 1, new ArrayList<>(Arrays.asList(1003L)), null, null, (r, c) -> created[0] = c);
        assertTrue(HostExample.idleUntil(() -> created[0] != null));
        String id = ((IMConversation) created[0]).conversationId;
        // Once this user blocks 1003, the send fails with check code -1, and the message records
        // block-list status 1.
        req(l -> service.modifyUsersBlockList(1, Arrays.asList(1003L), true, l));
        Object[] r = op(l -> service.sendMessage(id, MsgSendData.constructSendTextMsgData("x"), l));
        assertEquals(-1, ((MsgOpResult) r[0]).checkCode);
        assertEquals(1, ((IMMessage) r[1]).getBlockListStatus());
        // 1003 now blocks this user too, directly on the server, so both directions are blocked:
        // check code -3 and status 3.
        HostExample.asUser(1003, "/v1/user/block",
                JsonParser.parseString("{\"inbox\":1,\"userIds\":[1001],\"block\":true}").getAsJsonObject());
        r = op(l -> service.sendMessage(id, MsgSendData.constructSendTextMsgData("y"), l));
        assertEquals(-3, ((MsgOpResult) r[0]).checkCode);
        assertEquals(3, ((IMMessage) r[1]).getBlockListStatus());
        // With only 1003's block left, the bridge send reports check code -2 in its "ret" JSON.
        // The stored message, fetched by the returned messageId, has status 2.
        req(l -> service.modifyUsersBlockList(1, Arrays.asList(1003L), false, l));
        Map<String, Object> map = bridged(cb -> bridge.sendMessage(id, GMIMSendMessage.constructTextMessage("z"), cb));
        assertTrue(map.get("ret").toString().contains("\"checkCode\":-2"));
        assertEquals(2, ((IMMessage) req(l -> service.getMessage(id, (String) map.get("messageId"), l))).getBlockListStatus());
    }
}
