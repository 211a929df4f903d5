/*
 * Receives conversation events as model objects: query results as a map, per-conversation
 * lifecycle changes, and member list changes. Only the update carries a reason code. Only the
 * member load names its conversation; the other member calls pass just the member lists.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;

import java.util.List;
import java.util.Map;

/**
 * Full counterpart of IIMSimpleConversationObserver: every conversation event, with models.
 */
public interface IIMConversationObserver {

    void onQueryConversation(Map<String, IMConversation> conversations);

    void onCreateConversation(IMConversation conversation);

    void onUpdateConversation(IMConversation conversation, int reason);

    void onDeleteConversation(IMConversation conversation);

    void onDissolveConversation(IMConversation conversation);

    void onLeaveConversation(IMConversation conversation);

    void onLoadMember(String conversationId, List<IMMember> members);

    void onUpdateMembers(List<IMMember> members);

    void onAddMembers(List<IMMember> members);

    void onRemoveMembers(List<IMMember> members);
}
