package app.host;

import static app.host.HostExample.bridged;
import static app.host.HostExample.req;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants.MemberRole;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private IIMBridgeService bridge;
    private IIMService svc;

    @Before
    public void setUp() throws Exception {
        bridge = HostExample.setUpHost();
        HostExample.login(bridge, 1001, "token-alice");
        svc = ServiceManager.get().getService(IIMService.class);
    }

    @After
    public void tearDown() {
        bridge.logoutIM();
    }

    /** A ConversationOpListener's answer: the result and the conversation. */
    private static Object[] op(Consumer<ConversationOpListener> call) throws Exception {
        // Slot 0 holds the result and slot 1 the conversation.
        Object[] out = new Object[2];
        call.accept((r, c) -> {
            // The conversation is stored before the result, so once the wait sees a result both
            // are in place.
            out[1] = c;
            out[0] = r;
        });
        assertTrue(HostExample.idleUntil(() -> out[0] != null));
        return out;
    }

    private static int status(Consumer<ConversationOpListener> call) throws Exception {
        return ((ConversationOpResult) op(call)[0]).status;
    }

    /** The bridge's code; its "ret", where given, is JSON. */
    private static int code(Consumer<GMRequestCallback> call) throws Exception {
        Map<String, Object> map = bridged(call);
        // When "ret" is present it must be a JSON string, not a parsed object.
        assertTrue(!map.containsKey("ret") || map.get("ret") instanceof String);
        return (int) map.get("code");
    }

    private static List<Long> ids(Long... ids) {
        // A fresh mutable list on each call, unlike List.of.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** A group of this user and the others, made through the service. */
    private String group(Long... others) throws Exception {
        // Inbox 0, type 2; the module adds this user to the members.
        return ((IMConversation) op(l -> svc.createConversation(0, 2, ids(others), null, null, l))[1]).conversationId;
    }

    /** A request as another user; its data. */
    private static JsonObject as(long uid, String path, String params) {
        // Only the response's "data" object is kept.
        return HostExample.asUser(uid, path, JsonParser.parseString(params).getAsJsonObject()).getAsJsonObject("data");
    }

    /** A group that user 1002 makes with this user; it arrives here by push. */
    private String theirs() throws Exception {
        // Created on the server as 1002; the wait lasts until the push has put it in the local
        // list.
        String id = as(1002, "/v1/conversation/create", "{type:2,ids:[1001]}").get("conversationId").getAsString();
        assertTrue(HostExample.idleUntil(() -> svc.getConversation(id) != null));
        return id;
    }

    /** The conversation in this user's list on the server, or null. */
    private static JsonObject onServer(String id) {
        // Reads this user's inbox 0 list from the server, not from local state.
        for (JsonElement e : as(1001, "/v1/conversation/list", "{inbox:0}").getAsJsonArray("conversations")) {
            if (id.equals(e.getAsJsonObject().get("conversationId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A text message from user 1002; it arrives here by push. */
    private static void send(String id) {
        // A random uuid on each call makes every send a new message.
        as(1002, "/v1/message/send", "{conversationId:'" + id + "',message:{uuid:'" + UUID.randomUUID()
                + "',msgType:10001,content:'hi'}}");
    }

    private static IIMSimpleConversationObserver simple(List<String> log) {
        return new IIMSimpleConversationObserver() {
            @Override
            public void onConversationListChange(List<String> oldIds, List<String> newIds) {
                // Logs only the difference: old [a] and new [a, b] log "in b", and an id that
                // drops out logs "out".
                newIds.stream().filter(id -> !oldIds.contains(id)).forEach(id -> log.add("in " + id));
                oldIds.stream().filter(id -> !newIds.contains(id)).forEach(id -> log.add("out " + id));
            }

            @Override
            public void onConversationUpdate(String id) {
                log.add("update " + id);
            }

            @Override
            public void onMemberUpdate(String id) {
                log.add("member " + id);
            }
        };
    }

    @Test
    public void listsCountsPositionsAndDataSources() throws Exception {
        String a = group(1002L);
        String b = ((IMConversation) op(l -> svc.createConversation(7, 2, ids(1003L), null, null, l))[1]).conversationId;
        // A data source over inbox 7 alone, so only b is in it.
        String ds = svc.initWithInboxes(Arrays.asList(7L));
        assertEquals(ds, bridge.initConversationDataSourceWithInboxes(Arrays.asList(7L)));
        List<IMConversation> only = svc.getConversationList(ds);
        assertEquals(1, only.size());
        assertEquals(b, only.get(0).conversationId);
        assertEquals(1, svc.getConversationCount(ds));
        // Out-of-range positions clamp: 5 and -1 both give the only conversation.
        assertEquals(b, svc.getConversationByPosition(ds, 5).conversationId);
        assertEquals(b, bridge.conversationAtIndex(ds, -1).conversationID);

        // false keeps stored order with the newest last, and true puts the newest first.
        List<IMConversation> stored = svc.getConversationList(false);
        List<IMConversation> newest = svc.getConversationList(true);
        int n = newest.size();
        assertEquals(b, stored.get(n - 1).conversationId);
        assertEquals(b, newest.get(0).conversationId);
        assertEquals(n, svc.getConversationCount());
        assertEquals(n, bridge.numberOfConversations("dataSource_all"));
        // A negative position gives the first entry of the newest-first list, and one past the end
        // gives the last.
        assertEquals(b, svc.getConversationByPosition(-2).conversationId);
        assertEquals(newest.get(n - 1).conversationId, svc.getConversationByPosition(n + 3).conversationId);
        assertEquals(newest.get(n - 1).conversationId, bridge.conversationAtIndex("dataSource_all", n).conversationID);
        assertEquals(a, svc.getConversation(a).conversationId);
        assertEquals(a, bridge.getConversationWithID(a).conversationID);
        assertNull(svc.getConversation("nope"));
    }

    @Test
    public void observersGetLocalChangesAndPushes() throws Exception {
        List<String> full = new ArrayList<>();
        List<String> all = new ArrayList<>();
        List<String> inDs = new ArrayList<>();
        IIMConversationObserver observer = new IIMConversationObserver() {
            public void onQueryConversation(Map<String, IMConversation> map) {
                full.add("query");
            }

            public void onCreateConversation(IMConversation c) {
                full.add("create " + c.conversationId);
            }

            public void onUpdateConversation(IMConversation c, int reason) {
                full.add("update " + c.conversationId + " " + reason);
            }

            public void onDeleteConversation(IMConversation c) {
                full.add("delete " + c.conversationId);
            }

            public void onDissolveConversation(IMConversation c) {
                full.add("dissolve " + c.conversationId);
            }

            public void onLeaveConversation(IMConversation c) {
                full.add("leave " + c.conversationId);
            }

            public void onLoadMember(String id, List<IMMember> members) {
                full.add("load " + id + " " + members.size());
            }

            public void onUpdateMembers(List<IMMember> members) {
                full.add("updateMembers " + members.get(0).uid);
            }

            public void onAddMembers(List<IMMember> members) {
                full.add("add " + members.get(0).uid);
            }

            public void onRemoveMembers(List<IMMember> members) {
                full.add("remove " + members.get(0).uid);
            }
        };
        IIMSimpleConversationObserver simpleAll = simple(all);
        IIMSimpleConversationObserver simpleDs = simple(inDs);
        svc.registerConversationObserver(observer);
        svc.registerConversationObserver(simpleAll);
        // An inbox 0 data source, so pushed conversations in inbox 0 reach simpleDs too.
        String ds = bridge.initConversationDataSourceWithInboxes(Arrays.asList(0L));
        bridge.registerConversationDataSourceObserver(ds, simpleDs);

        String id = theirs();
        assertTrue(HostExample.idleUntil(() -> full.contains("create " + id) && full.contains("query")
                && all.contains("in " + id) && inDs.contains("in " + id)));
        // A name change by another member arrives with reason 1.
        as(1002, "/v1/conversation/update", "{conversationId:'" + id + "',name:'N'}");
        assertTrue(HostExample.idleUntil(() -> full.contains("update " + id + " 1") && all.contains("update " + id)
                && inDs.contains("update " + id)));
        as(1002, "/v1/conversation/members/add", "{conversationId:'" + id + "',uids:[1003]}");
        // The load callback carries all three members, not just the one added.
        assertTrue(HostExample.idleUntil(() -> full.contains("load " + id + " 3") && all.contains("member " + id)
                && inDs.contains("member " + id)));
        assertEquals("N", svc.getConversation(id).coreInfo.name);

        // Local changes notify as well. The alias change is reason 9, and leaving drops the id
        // from both simple observers' lists.
        req(l -> svc.removeMembers(id, ids(1003L), null, l));
        op(l -> svc.setMemberName(id, 1002, "B", l));
        op(l -> svc.leaveConversation(id, l));
        assertTrue(full.containsAll(Arrays.asList("remove 1003", "update " + id + " 9", "updateMembers 1002",
                "leave " + id)));
        assertTrue(all.contains("out " + id) && inDs.contains("out " + id));

        svc.unregisterConversationObserver(observer);
        svc.unregisterConversationObserver(simpleAll);
        bridge.unregisterConversationDataSourceObserver(ds, simpleDs);
        full.clear();
        all.clear();
        inDs.clear();
        // After unregistering, neither local nor pushed changes reach any of the three observers.
        group(1002L);
        theirs();
        assertTrue(full.isEmpty() && all.isEmpty() && inDs.isEmpty());
    }

    @Test
    public void createAddsSelfAndGivesTheConversation() throws Exception {
        // List.of is immutable, so adding this user into it in place would throw.
        List<Long> others = List.of(1003L);
        Object[] r = op(l -> svc.createConversation(0, 1, others, null, null, l));
        assertEquals(0, ((ConversationOpResult) r[0]).status);
        assertEquals(List.of(1003L), others); // the caller's list stays as given
        // This user comes first, ahead of the others given.
        assertEquals(List.of(1001L, 1003L), ((IMConversation) r[1]).memberIds); // this user, added by the module
        String g = (String) bridged(c -> bridge.createConversationWithOtherParticipants(ids(1002L), 2, 0, null, c))
                .get("conversationIdentifier");
        assertNotNull(svc.getConversation(g));
        // A null participant list fails with -9999.
        assertEquals(-9999, code(c -> bridge.createConversationWithOtherParticipants(null, 2, 0, null, c)));
    }

    @Test
    public void updateAndSetters() throws Exception {
        String id = group(1002L);
        assertEquals(0, status(l -> svc.setConversationName(id, "Name", l)));
        assertEquals(0, status(l -> svc.setConversationMute(id, true, l)));
        IMConversation c = svc.getConversation(id);
        assertEquals("Name true", c.coreInfo.name + " " + c.settingInfo.mute);

        assertEquals(0, code(cb -> bridge.setName(id, "B", cb)));
        assertEquals(0, code(cb -> bridge.setMute(id, false, cb)));
        as(1002, "/v1/conversation/update", "{conversationId:'" + id + "',notice:'Srv'}");
        // Pulls the server's notice while the local name and mute stay as set.
        assertEquals(0, code(cb -> bridge.updateCurrentIfNeeded(id, cb)));
        GMIMConversation g = bridge.getConversationWithID(id);
        assertEquals("B Srv false", g.name + " " + g.notice + " " + g.mute);
        as(1002, "/v1/conversation/update", "{conversationId:'" + id + "',desc:'D2'}");
        assertEquals("D2", ((IMConversation) op(l -> svc.updateConversation(id, l))[1]).coreInfo.desc);

        assertEquals(-9999, code(cb -> bridge.updateCurrentIfNeeded("", cb)));
        assertEquals(-9999, code(cb -> bridge.setName("", "x", cb)));
        // This is 1002's group without this user, so setters fail with -9999 and extraInfo keeps
        // the server's code.
        String notMine = as(1002, "/v1/conversation/create", "{type:2,ids:[1003]}").get("conversationId").getAsString();
        ConversationOpResult no = (ConversationOpResult) op(l -> svc.setConversationName(notMine, "X", l))[0];
        assertEquals(-9999, no.status);
        assertTrue(no.extraInfo, no.extraInfo.startsWith("origin code = 4"));
    }

    @Test
    public void membersAddRemoveRoleAndAlias() throws Exception {
        String id = group(1002L);
        List<IMMember> added = (List<IMMember>) req(l -> svc.addMembers(id, ids(1003L), null, l));
        assertEquals(1, added.size());
        assertEquals(1003, added.get(0).uid);
        assertEquals("[1003]", bridged(c -> bridge.removeParticipants(id, ids(1003L), null, c)).get("removedParticipants"));
        assertEquals("[1003]", bridged(c -> bridge.addParticipants(id, ids(1003L), null, c)).get("addedParticipants"));
        assertEquals(1003, ((List<IMMember>) req(l -> svc.removeMembers(id, ids(1003L), null, l))).get(0).uid);

        assertEquals(0, status(l -> svc.setMemberRole(id, 1002, MemberRole.ADMIN, l)));
        assertEquals(0, status(l -> svc.setMemberName(id, 1002, "Bobby", l)));
        List<IMMember> members = (List<IMMember>) req(l -> svc.getConversationMembers(id, l));
        assertEquals(2, members.size());
        // The creator comes first, so index 1 is 1002; ADMIN reads back as role 2.
        IMMember bob = members.get(1);
        assertEquals("1002 2 Bobby", bob.uid + " " + bob.role + " " + bob.alias);

        assertEquals(0, code(c -> bridge.setRoleForParticipant(id, 1002, MemberRole.NORMAL, c)));
        assertEquals(0, code(c -> bridge.setAliasForParticipant(id, 1002, "Bob", c)));
        String parts = (String) bridged(c -> bridge.fetchConversationAllParticipants(id, c)).get("participants");
        // NORMAL reads back as role 0, and sortOrder 1 matches the member's index above.
        assertTrue(parts, parts.contains("\"userID\":1002,\"belongingConversationIdentifier\":\"" + id
                + "\",\"sortOrder\":1,\"role\":0,\"alias\":\"Bob\""));
        assertEquals(-9999, code(c -> bridge.addParticipants(id, null, null, c)));
        assertEquals(-9999, code(c -> bridge.setRoleForParticipant("", 1002, 0, c)));

        // removed by another member: no longer a member, and the observers hear of it
        String theirs = theirs();
        List<String> log = new ArrayList<>();
        svc.registerConversationObserver(simple(log));
        // Removed by 1002: the conversation stays local with isMember false, and observers hear an
        // update, not a removal.
        as(1002, "/v1/conversation/members/remove", "{conversationId:'" + theirs + "',uids:[1001]}");
        assertTrue(HostExample.idleUntil(() -> log.contains("update " + theirs)));
        IMConversation c = svc.getConversation(theirs);
        assertFalse(c.isMember);
        assertEquals(Arrays.asList(1002L), c.memberIds);
    }

    @Test
    public void leaveAndDissolve() throws Exception {
        String theirs = theirs();
        // Dissolving a group 1002 made fails with -9999, while leaving it works and drops it
        // locally.
        assertEquals(-9999, code(c -> bridge.dismissConversation(theirs, c)));
        assertEquals(0, code(c -> bridge.leaveConversation(theirs, c)));
        assertNull(svc.getConversation(theirs));

        String mine = group(1002L);
        assertEquals(0, status(l -> svc.leaveConversation(mine, l)));
        assertNull(svc.getConversation(mine));

        String a = group(1002L);
        // A dissolved group stays in the local list, flagged, and renaming it afterwards fails
        // with -9999.
        assertEquals(0, status(l -> svc.dissolveConversation(a, l)));
        assertTrue(svc.getConversation(a).dissolved);
        String b = group(1003L);
        assertEquals(0, code(c -> bridge.dismissConversation(b, c)));
        assertTrue(bridge.getConversationWithID(b).isDissolved);
        assertEquals(-9999, status(l -> svc.setConversationName(b, "late", l)));
    }

    @Test
    public void syncAndDeleteLocalOrOnServer() throws Exception {
        String id = group(1002L);
        // true deletes only locally, so a sync brings the conversation back from the server.
        assertEquals(true, req(l -> svc.deleteConversation(id, true, l)));
        assertNull(svc.getConversation(id));
        svc.syncConversationList();
        assertTrue(HostExample.idleUntil(() -> svc.getConversation(id) != null));

        // Mode 1 also removes it from the server's list. A second delete of the now unknown id
        // gives -1001.
        assertEquals(0, code(c -> bridge.deleteWithMode(id, 1, c)));
        assertNull(svc.getConversation(id));
        assertNull(onServer(id));
        assertEquals(-1001, code(c -> bridge.deleteWithMode(id, 0, c)));
        assertEquals(-9999, code(c -> bridge.deleteWithMode("", 0, c)));
    }

    @Test
    public void draftReadAndClear() throws Exception {
        String id = group(1002L);
        group(1003L);
        List<String> log = new ArrayList<>();
        IIMSimpleConversationObserver observer = simple(log);
        svc.registerConversationObserver(observer);
        // A draft moves the conversation to the top of the newest list and notifies observers.
        svc.saveDraft(id, "draft");
        assertEquals("draft", svc.getConversation(id).draftContent);
        assertEquals(id, svc.getConversationList(true).get(0).conversationId);
        assertTrue(log.contains("update " + id));
        bridge.setDraft(id, "d2");
        assertEquals("d2", bridge.getConversationWithID(id).draftText);
        svc.unregisterConversationObserver(observer);

        send(id);
        send(id);
        // read up to the highest server index, though a local message is the newest stored
        HostExample.op(l -> svc.addMessage(id, MsgSendData.constructSendTextMsgData("note"), l));
        send(id);
        // The three pushed messages count as unread; the local note does not.
        assertTrue(HostExample.idleUntil(() -> svc.getConversation(id).unreadCount == 3));
        svc.markRead(id);
        IMConversation c = svc.getConversation(id);
        // readIndex 3 is the highest server index, though the local note is the newest.
        assertEquals("0 3", c.unreadCount + " " + c.readIndex);
        assertTrue(HostExample.idleUntil(() -> onServer(id).get("readIndex").getAsLong() == 3));
        // an unread message that mentions this user, until read
        as(1002, "/v1/message/send", "{conversationId:'" + id + "',message:{uuid:'mention-" + id
                + "',msgType:10001,content:'hi',ext:{'s:mentioned_users':'1003,1001'}}}");
        assertTrue(HostExample.idleUntil(() -> svc.getConversation(id).unreadCount == 1));
        // The ext field s:mentioned_users lists 1001, so this message counts as a mention until
        // read.
        assertEquals("mention-" + id, bridge.getConversationWithID(id).oldestUnreadMentionMessageIdentifier);
        svc.markRead(id);
        assertEquals(0, svc.getConversation(id).unreadCount);
        assertFalse(bridge.getConversationWithID(id).hasUnreadMention);
        // Returns 0 for a known conversation and 3 for an unknown id.
        assertEquals(0, bridge.markAllMessagesAsRead(id));
        assertEquals(3, bridge.markAllMessagesAsRead("nope"));

        // Clearing empties both the local last message and the server's message list.
        assertEquals(true, req(l -> svc.clearConversationMsg(id, l)));
        assertNull(svc.getConversation(id).lastMessage);
        assertEquals(0, onServer(id).getAsJsonArray("messages").size());
        send(id);
        assertTrue(HostExample.idleUntil(() -> svc.getConversation(id).lastMessage != null));
        // deleteAllMessages likewise drops the last message identifier.
        assertEquals(0, code(cb -> bridge.deleteAllMessages(id, cb)));
        assertNull(bridge.getConversationWithID(id).lastMessageIdentifier);
        assertEquals(-9999, code(cb -> bridge.deleteAllMessages("", cb)));
    }
}
