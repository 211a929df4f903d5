/*
 * Adapts the game-facing IM bridge interface onto the IIMService that ServiceManager returns,
 * turning bridge models into service arguments and service results back into bridge models through
 * IMModelConverter. Asynchronous operations first check their identifiers and fail early through
 * onFailed. They then call the service with a listener that builds a result map (a code and a
 * message from getResultMap, plus JSON payloads under keys such as "ret") and hands it to the
 * GMRequestCallback. While IMBridge.isReverseMessageOrder is false, message positions are mirrored
 * between caller and service, both in messageAtIndex and in the change events that
 * userWillEnterCurrentConversation wraps. Image messages from a content Uri are first copied into
 * the cache directory through AsyncExecutor. Sends that carry image info swap in upload-aware send
 * data whose failures reach the same callback.
 */
package com.bytedance.ttgame.module.im.bridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants.GenericResultCode;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgOpResultCode;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBlockListUser;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMUserProfile;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import app.optional.im.ResultCallback;
import app.optional.im.AsyncTask;
import app.optional.im.AsyncExecutor;
import app.optional.im.IMBridge;
import app.optional.im.IMModelConverter;
import app.optional.im.ResultMapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Declares no instance fields. Each method looks up IIMService from ServiceManager when it is
 * called instead of keeping a reference, so the only shared state read here is the static
 * IMBridge.isReverseMessageOrder flag.
 */
public class IMBridgeService implements IIMBridgeService {

    /**
     * Timber tag for the stack trace logged when copying a content Uri into the cache fails in
     * constructImageMessage; the early-failure warnings in onFailed use their own tag instead.
     */
    public static final String TAG = "IMBridgeService";
    /**
     * Buffer size in bytes used by the two-argument copy overload; each read moves at most this
     * many bytes.
     */
    private static final int COPY_BUF_SIZE = 8024;

    @Override
    public void loginIM(final long guid, final String token, final GMRequestCallback callback) {
        // The service receives the application context taken from SdkCoreData, not a context from
        // the caller, so login needs that SDK core data to be set up first.
        ServiceManager.get().getService(IIMService.class)
                .login(SdkCoreData.getInstance().getAppContext().getApplicationContext(), guid, token, new IMRequestListener<Long>() {
                    @Override
                    public void onSuccess(Long result) {
                        // The Long the service returns on success is dropped; the caller only gets
                        // code 0 with an empty message.
                        callback.onSuccess(getResultMap(0, ""));
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        // The service's error code and extraInfo pass through unchanged as the
                        // code and message of the failure map.
                        callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                    }
                });
    }

    @Override
    public void logoutIM() {
        // Gives the caller no callback and no return value, so it cannot learn whether logout
        // finished.
        ServiceManager.get().getService(IIMService.class).logout();
    }

    @Override
    public void refreshIMToken(String token) {
        // Uses the same application context as loginIM and, like logoutIM, reports nothing back to
        // the caller.
        ServiceManager.get().getService(IIMService.class)
                .refreshToken(SdkCoreData.getInstance().getAppContext().getApplicationContext(), token);
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        // The listener is handed to the service unchanged; removeTokenListener below forwards its
        // argument in the same way.
        ServiceManager.get().getService(IIMService.class).addTokenListener(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        ServiceManager.get().getService(IIMService.class).removeTokenListener(listener);
    }

    @Override
    public void configIM(GMIMConfig config) {
        // serverID is turned into its decimal string because setConfig takes the server as text,
        // while the other fields keep their order: roleID, server, isNeedShark,
        // initialMessageCount, messageCountPerPage. A null config throws NullPointerException
        // before the service is reached.
        ServiceManager.get().getService(IIMService.class).setConfig(config.roleID,
                String.valueOf(config.serverID), config.isNeedShark, config.initialMessageCount,
                config.messageCountPerPage);
    }

    @Override
    public String initConversationDataSourceWithInboxes(List<Long> inboxes) {
        // The returned identifier is the dataSourceIdentifier that the observer, count and index
        // methods below take, so this call must come before them for a given set of inboxes.
        return ServiceManager.get().getService(IIMService.class).initWithInboxes(inboxes);
    }

    @Override
    public void registerConversationDataSourceObserver(String dataSourceIdentifier,
            IIMSimpleConversationObserver observer) {
        // Observers are keyed by the identifier from initConversationDataSourceWithInboxes;
        // unregistering needs the same identifier and observer pair.
        ServiceManager.get().getService(IIMService.class).registerConversationObserver(dataSourceIdentifier,
                observer);
    }

    @Override
    public void unregisterConversationDataSourceObserver(String dataSourceIdentifier,
            IIMSimpleConversationObserver observer) {
        ServiceManager.get().getService(IIMService.class).unregisterConversationObserver(dataSourceIdentifier,
                observer);
    }

    @Override
    public int numberOfConversations(String dataSourceIdentifier) {
        // The count bounds the positions a caller passes to conversationAtIndex for the same data
        // source.
        return ServiceManager.get().getService(IIMService.class).getConversationCount(
                dataSourceIdentifier);
    }

    @Override
    public GMIMConversation conversationAtIndex(String dataSourceIdentifier, int index) {
        // Unlike messageAtIndex, conversation positions are passed to the service without
        // mirroring, whatever IMBridge.isReverseMessageOrder holds.
        return IMModelConverter.toGMConversation(
                ServiceManager.get().getService(IIMService.class).getConversationByPosition(
                        dataSourceIdentifier, index));
    }

    @Override
    public GMIMConversation getConversationWithID(String conversationIdentifier) {
        // Looks up by conversation id, not by data-source position, and converts whatever the
        // service returns into the bridge model.
        return IMModelConverter.toGMConversation(ServiceManager.get().getService(IIMService.class).getConversation(conversationIdentifier));
    }

    @Override
    public void updateCurrentIfNeeded(final String conversationIdentifier, final GMRequestCallback callback) {
        // TextUtils.isEmpty treats null and "" alike, so both fail with OTHER_ERROR before the
        // service is called; a null id produces the message "empty conversationId null".
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .updateConversation(conversationIdentifier, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        // Status 0 means success. The success map also carries the service's
                        // extraInfo, and unlike setName no "ret" payload is added.
                        if (opResult.status == 0) {
                            callback.onSuccess(getResultMap(0, opResult.extraInfo));
                        } else {
                            callback.onFailed(getResultMap(opResult.status, opResult.extraInfo));
                        }
                    }
                });

    }

    @Override
    public void setName(String conversationIdentifier, String name,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        // The name gets the same null-or-empty check as the id, and the id is checked first, so a
        // call with both empty reports only the id.
        if (TextUtils.isEmpty(name)) {
            onFailed(callback, "empty name " + name);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .setConversationName(conversationIdentifier, name, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        // The map is built from the status before success and failure are told
                        // apart, so both paths carry the same code, message and JSON "ret"
                        // operation result.
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void createConversationWithOtherParticipants(List<Long> otherParticipants,
            final int conversationType, int inbox, String name, final GMRequestCallback callback) {
        // Only null is rejected; an empty participant list is forwarded to createConversation as
        // is.
        if (otherParticipants == null) {
            onFailed(callback, "otherParticipants == null");
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .createConversation(inbox, conversationType, otherParticipants, name, null,
                        new ConversationOpListener() {
                            @Override
                            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                                HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                                resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                                // The new conversation id is added only when the listener gets a
                                // conversation, so a caller must treat a missing
                                // "conversationIdentifier" key as no conversation created.
                                if (conversation != null) {
                                    resultMap.put("conversationIdentifier", conversation.conversationId);
                                }
                                if (opResult.status == 0) {
                                    callback.onSuccess(resultMap);
                                } else {
                                    callback.onFailed(resultMap);
                                }
                            }
                        });
    }

    @Override
    public void deleteWithMode(String conversationIdentifier, int delMode,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .deleteConversation(conversationIdentifier, delMode == 0, new IMRequestListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        callback.onSuccess(getResultMap(0, ""));
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                    }
                });
    }

    @Override
    public void deleteAllMessages(String conversationIdentifier,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .clearConversationMsg(conversationIdentifier, new IMRequestListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The Boolean the service returns is not inspected; reaching onSuccess
                        // alone yields code 0.
                        callback.onSuccess(getResultMap(0, ""));
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                    }
                });
    }

    @Override
    public void addParticipants(String conversationIdentifier, List<Long> participants,
            Map<String, String> attributes, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        // A null list fails early, while an empty list still reaches addMembers.
        if (participants == null) {
            onFailed(callback, "participants == null");
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .addMembers(conversationIdentifier, participants, attributes, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> memberList) {
                        HashMap<String, Object> resultMap = getResultMap(0, "");
                        // Each returned member is reduced to its uid, so the caller gets only the
                        // ids under "addedParticipants"; an empty member list gives an empty id
                        // list.
                        List<Long> members = new ArrayList<>();
                        for (IMMember member : memberList) {
                            members.add(member.uid);
                        }
                        resultMap.put("addedParticipants", ResultMapBuilder.toJson(members));
                        // The success listener has no ConversationOpResult to convert, so the
                        // "ret" object is built by hand with status 0 and empty extraInfo to match
                        // the shape the ConversationOpListener methods produce.
                        GMIMConversationOperationRet conversationOperationRet = new GMIMConversationOperationRet();
                        conversationOperationRet.status = 0;
                        conversationOperationRet.extraInfo = "";
                        resultMap.put("ret", ResultMapBuilder.toJson(conversationOperationRet));

                        callback.onSuccess(resultMap);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        HashMap<String, Object> resultMap = getResultMap(errorInfo.code, errorInfo.extraInfo);
                        GMIMConversationOperationRet conversationOperationRet = new GMIMConversationOperationRet();
                        conversationOperationRet.status = errorInfo.code;
                        conversationOperationRet.extraInfo = errorInfo.extraInfo;
                        // On failure the check code and check message from the error info are also
                        // copied into "ret", which the plain code-and-message map cannot carry.
                        conversationOperationRet.checkCode = errorInfo.checkCode;
                        conversationOperationRet.checkMessage = errorInfo.checkMsg;
                        resultMap.put("ret", ResultMapBuilder.toJson(conversationOperationRet));
                        callback.onFailed(resultMap);
                    }
                });
    }

    @Override
    public void removeParticipants(String conversationIdentifier, List<Long> participants,
            Map<String, String> attributes, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        if (participants == null) {
            onFailed(callback, "participants == null");
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .removeMembers(conversationIdentifier, participants, attributes, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> memberList) {
                        // Same shape as addParticipants, but the removed uids go under
                        // "removedParticipants".
                        HashMap<String, Object> resultMap = getResultMap(0, "");
                        List<Long> members = new ArrayList<>();
                        for (IMMember member : memberList) {
                            members.add(member.uid);
                        }
                        resultMap.put("removedParticipants", ResultMapBuilder.toJson(members));
                        GMIMConversationOperationRet conversationOperationRet = new GMIMConversationOperationRet();
                        conversationOperationRet.status = 0;
                        conversationOperationRet.extraInfo = "";
                        resultMap.put("ret", ResultMapBuilder.toJson(conversationOperationRet));

                        callback.onSuccess(resultMap);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        HashMap<String, Object> resultMap = getResultMap(errorInfo.code, errorInfo.extraInfo);
                        GMIMConversationOperationRet conversationOperationRet = new GMIMConversationOperationRet();
                        conversationOperationRet.status = errorInfo.code;
                        conversationOperationRet.extraInfo = errorInfo.extraInfo;
                        conversationOperationRet.checkCode = errorInfo.checkCode;
                        conversationOperationRet.checkMessage = errorInfo.checkMsg;
                        resultMap.put("ret", ResultMapBuilder.toJson(conversationOperationRet));
                        callback.onFailed(resultMap);
                    }
                });
    }

    @Override
    public void leaveConversation(String conversationIdentifier,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .leaveConversation(conversationIdentifier, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void dismissConversation(String conversationIdentifier,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .dissolveConversation(conversationIdentifier, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void setRoleForParticipant(String forParticipant, long targetParticipant, int role,
            final GMRequestCallback callback) {
        // forParticipant is the id being checked and reported as a conversation id, and
        // setMemberRole receives it as its first argument; targetParticipant and role are not
        // checked.
        if (TextUtils.isEmpty(forParticipant)) {
            onFailed(callback, "empty conversationId " + forParticipant);
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .setMemberRole(forParticipant, targetParticipant, role, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void setAliasForParticipant(String forParticipant, long targetParticipant, String alias,
            final GMRequestCallback callback) {
        // Same check as setRoleForParticipant; the alias itself is not checked and may be null or
        // empty.
        if (TextUtils.isEmpty(forParticipant)) {
            onFailed(callback, "empty conversationId " + forParticipant);
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .setMemberName(forParticipant, targetParticipant, alias, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void setDraft(String conversationIdentifier, String draft) {
        // No check on either argument and no callback: the draft is handed to saveDraft as given.
        ServiceManager.get().getService(IIMService.class)
                .saveDraft(conversationIdentifier, draft);
    }

    @Override
    public void setMute(String conversationIdentifier, boolean enable,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .setConversationMute(conversationIdentifier, enable, new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.status, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMConversationOperationRet(opResult)));

                        if (opResult.status == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void userWillEnterCurrentConversation(String conversationIdentifier,
            final IIMSimpleMessageObserver observer) {
        // The caller's observer is not registered directly; this wrapper sits between them so
        // index lists can be rewritten before the caller sees them.
        ServiceManager.get().getService(IIMService.class)
                .enterChatRoom(conversationIdentifier, new IIMSimpleMessageObserver() {
                    // This two-argument overload has an empty body, so events that arrive only
                    // through it never reach the caller's observer.
                    @Override
                    public void onMessageListChange(String conversationId, int eventType) {

                    }

                    @Override
                    public void onMessageListChange(String conversationId, int eventType,
                            @Nullable List<String> insertIndex, @Nullable List<String> removeIndex) {
                        // The observer's index lists are mirrored in place only while
                        // IMBridge.isReverseMessageOrder is false. This keeps them in line with
                        // messageAtIndex, which mirrors positions under the same flag. Both places
                        // must flip together or the caller will insert and remove rows at the
                        // wrong positions. Inserts count in the list after the change, removes in
                        // the list before it.
                        if (!IMBridge.isReverseMessageOrder) {
                            // The current count is taken as the size of the list after the change,
                            // which is the frame insert positions are counted in.
                            int count = numberOfMessages(conversationId);
                            mirror(insertIndex, count);
                            // The remove frame is rebuilt as after-count minus inserts plus
                            // removes. With 10 messages before, removals ["0","1"] and no inserts,
                            // the count is 8 and the frame is 8 - 0 + 2 = 10, so the removals
                            // become ["8","9"].
                            mirror(removeIndex, count - (insertIndex == null ? 0 : insertIndex.size())
                                    + (removeIndex == null ? 0 : removeIndex.size()));
                        }

                        // The lists were rewritten in place by mirror, so the caller receives the
                        // very list objects the service passed, now holding mirrored positions.
                        observer.onMessageListChange(conversationId, eventType, insertIndex, removeIndex);
                    }

                    @Override
                    public void onMessageUpdate(String conversationId, String messageUuid) {
                        // Update events carry a message uuid rather than a position, so they pass
                        // through without mirroring.
                        observer.onMessageUpdate(conversationId, messageUuid);
                    }
                });
    }

    @Override
    public void userWillExitCurrentConversation(String conversationIdentifier) {
        // Only the conversation id is passed; it is up to the caller to pair this with an earlier
        // userWillEnterCurrentConversation.
        ServiceManager.get().getService(IIMService.class)
                .exitChatRoom(conversationIdentifier);
    }

    @Override
    public void fetchConversationAllParticipants(String conversationIdentifier,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
                .getConversationMembers(conversationIdentifier, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> members) {
                        // Each member goes through toGMParticipant, and the whole list is stored
                        // as one JSON value under "participants".
                        HashMap<String, Object> resultMap = getResultMap(0, "");
                        List<Object> participantInfoArrayList = new ArrayList<>();
                        for (IMMember memberInfo : members) {
                            participantInfoArrayList.add(IMModelConverter.toGMParticipant(memberInfo));
                        }
                        resultMap.put("participants", ResultMapBuilder.toJson(participantInfoArrayList));

                        callback.onSuccess(resultMap);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                    }
                });
    }

    @Override
    public int markAllMessagesAsRead(String conversationIdentifier) {
        // Synchronous: the result is a return code, not a callback. A missing conversation returns
        // CONVERSATION_NOT_FOUND and markRead is not called, while 0 only means markRead was
        // issued.
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        IMConversation conversation = imService.getConversation(conversationIdentifier);

        if (conversation == null) {
            return MsgOpResultCode.CONVERSATION_NOT_FOUND;
        }

        imService.markRead(conversationIdentifier);

        return 0;
    }

    @Override
    public String sendMessage(String conversationIdentifier, GMIMSendMessage message, final GMRequestCallback callback) {
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        // Both branches assign the uuid the service returns right away, before any listener fires,
        // and that value is what the method returns.
        String clientMsgUuid = null;
        // Set by skipRealSendAndMarkAsSent. This path calls addMessage instead of sendMessage and
        // does not turn oImageInfo into upload data.
        if (message.bSkipRealSend) {
            clientMsgUuid = imService.addMessage(conversationIdentifier, IMModelConverter.toMsgSendData(message), new MsgOpListener() {
                @Override
                public void onResult(MsgOpResult opResult, IMMessage message) {
                    // A plain map with no code or message. "messageId" here is the message's
                    // msgId, and onSuccess is called whatever the op result holds, so the outcome
                    // is only visible inside "ret".
                    HashMap<String, Object> resultMap = new HashMap<>();
                    if (message != null) {
                        resultMap.put("messageId", message.msgId);
                    }
                    resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMSendMessageRet(opResult)));

                    callback.onSuccess(resultMap);
                }
            });
        } else {
            MsgSendData msgSendData = IMModelConverter.toMsgSendData(message);
            // When image info is present, the converted send data is replaced by an image variant
            // that constructSendImgMsgData builds and that reports upload failures to this
            // callback.
            if (message.oImageInfo != null) {
                MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
                // The original image URL is used as the upload path, and the MIME type fills both
                // mimeType and type.
                imgSendData.path = message.oImageInfo.originImageURL;
                imgSendData.mimeType = message.oImageInfo.mimeType;
                imgSendData.type = message.oImageInfo.mimeType;
                imgSendData.thumbWidth = message.oImageInfo.thumbImageWidth;
                imgSendData.thumbHeight = message.oImageInfo.thumbImageHeight;
                imgSendData.previewWidth = message.oImageInfo.previewImageWidth;
                imgSendData.previewHeight = message.oImageInfo.previewImageHeight;
                imgSendData.realWidth = message.oImageInfo.imageWidth;
                imgSendData.realHeight = message.oImageInfo.imageHeight;

                MsgSendData msgSendDataImg = MsgSendData.constructSendImgMsgData(imgSendData,
                        new MediaMsgUploadListener() {
                            // Progress and the two success events are ignored; only the upload and
                            // get-url failures reach the caller.
                            @Override
                            public void onUploadProgress(String messageId) {

                            }

                            @Override
                            public void onUploadSuccess(String messageId, boolean success) {

                            }

                            @Override
                            public void onUploadFail(String messageId, boolean failed) {
                                // Upload failure is reported with fileUploadErrorCode 2 and
                                // get-url failure with 4, so the caller can tell the stages apart
                                // by that code.
                                reportUploadFailure(messageId, 2,
                                        "upload fail");
                            }

                            @Override
                            public void onGetUrlSuccess(String messageId, boolean success) {

                            }

                            @Override
                            public void onGetUrlFail(String messageId, boolean failed) {
                                reportUploadFailure(messageId, 4,
                                        "get upload url fail");
                            }

                            // Builds a map with the message id and a GMIMSendMessageRet that holds
                            // only the upload error fields, then reports it through onFailed,
                            // apart from the send listener's own result.
                            private void reportUploadFailure(String messageId, int errorCode, String errorMessage) {
                                HashMap<String, Object> resultMap = new HashMap<>();
                                resultMap.put("messageId", messageId);
                                GMIMSendMessageRet sendMessageRet = new GMIMSendMessageRet();
                                sendMessageRet.fileUploadErrorCode = errorCode;
                                sendMessageRet.fileUploadErrorMessage = errorMessage;
                                resultMap.put("ret", ResultMapBuilder.toJson(sendMessageRet));
                                callback.onFailed(resultMap);
                            }
                        });
                // The content, extension and mention fields are copied from the plain converted
                // data onto the image variant so they carry over once msgSendData is replaced.
                msgSendDataImg.localExt = msgSendData.localExt;
                msgSendDataImg.content = msgSendData.content;
                msgSendDataImg.ext = msgSendData.ext;
                msgSendDataImg.msgType = msgSendData.msgType;
                msgSendDataImg.mentionedUsers = msgSendData.mentionedUsers;

                msgSendData = msgSendDataImg;
            }

            // As on the local-add path, onSuccess is called whatever the result code is, but here
            // "messageId" holds the message uuid, not msgId.
            clientMsgUuid = imService.sendMessage(conversationIdentifier, msgSendData,
                    new MsgOpListener() {
                        @Override
                        public void onResult(MsgOpResult opResult, IMMessage message) {
                            HashMap<String, Object> resultMap = new HashMap<>();
                            if (message != null) {
                                resultMap.put("messageId", message.uuid);
                            }
                            resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMSendMessageRet(opResult)));

                            callback.onSuccess(resultMap);
                        }
                    });
        }

        // Returns the client-side uuid given back by the service call; the delivery result arrives
        // later through the callback.
        return clientMsgUuid;
    }

    @Override
    public void resendMessage(final String conversationIdentifier, String messageId,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }

        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }
        ServiceManager.get().getService(IIMService.class).resendMessage(
                conversationIdentifier, messageId, new MsgOpListener() {
                    @Override
                    public void onResult(MsgOpResult opResult, IMMessage message) {
                        // Unlike sendMessage, resend builds a coded map and chooses between
                        // success and failure on resultCode 0.
                        HashMap<String, Object> resultMap = getResultMap(opResult.resultCode, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMSendMessageRet(opResult)));

                        if (opResult.resultCode == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public GMIMMessage getMessageWithID(String conversationIdentifier, String messageId) {
        // No index mirroring applies here, since the message is found by id through
        // getLoadMessage.
        return IMModelConverter.toGMMessage(
                ServiceManager.get().getService(IIMService.class)
                        .getLoadMessage(conversationIdentifier, messageId));
    }

    @Override
    public void deleteMessageID(String conversationIdentifier, String messageId,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }

        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }

        ServiceManager.get().getService(IIMService.class).deleteMessage(
                conversationIdentifier, messageId, new MsgOpListener() {
                    @Override
                    public void onResult(MsgOpResult opResult, IMMessage message) {
                        // Success and failure share one coded map; no "ret" payload is added for
                        // deletes.
                        HashMap<String, Object> resultMap = getResultMap(opResult.resultCode, opResult.extraInfo);

                        if (opResult.resultCode == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public int numberOfMessages(String conversationIdentifier) {
        // This count feeds the index mirroring in messageAtIndex and in the wrapped observer of
        // userWillEnterCurrentConversation.
        return ServiceManager.get().getService(IIMService.class)
                .getMessageCount(conversationIdentifier);
    }

    @Override
    public GMIMMessage messageAtIndex(String conversationIdentifier, int index) {
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        if (!IMBridge.isReverseMessageOrder) {
            // While IMBridge.isReverseMessageOrder is false, callers count from the opposite end, so
            // the index is mirrored. For example, with 10 messages, index 0 becomes position 9 and
            // index 9 becomes position 0. The reverse in userWillEnterCurrentConversation depends
            // on this same flag.
            index = imService.getMessageCount(conversationIdentifier) - 1 - index;
        }

        // The mirrored or untouched index goes straight to getMessageByPosition, and the service's
        // message is converted into the bridge model.
        return IMModelConverter.toGMMessage(imService
                .getMessageByPosition(conversationIdentifier, index));
    }

    @Override
    public int loadOlderMessages(String saasConversationId, GMRequestCallback callback) {
        // Synchronous status like markAllMessagesAsRead: CONVERSATION_NOT_FOUND when the
        // conversation is missing, otherwise 0 once loadOldMessages has been requested.
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        IMConversation conversation = imService.getConversation(saasConversationId);

        if (conversation == null) {
            return MsgOpResultCode.CONVERSATION_NOT_FOUND;
        }

        imService.loadOldMessages(saasConversationId);

        return 0;
    }

    @Override
    public int loadNewerMessages(String saasConversationId, GMRequestCallback callback) {
        // Same pattern as loadOlderMessages, but it requests loadNewMessages.
        IIMService imService = ServiceManager.get().getService(IIMService.class);
        IMConversation conversation = imService.getConversation(saasConversationId);

        if (conversation == null) {
            return MsgOpResultCode.CONVERSATION_NOT_FOUND;
        }

        imService.loadNewMessages(saasConversationId);

        return 0;
    }

    @Override
    public GMIMSendMessage constructTextMessage(String text) {
        // Delegates entirely to the model's own factory.
        return GMIMSendMessage.constructTextMessage(text);
    }

    @Override
    public void constructImageMessage(final String imagePath, final int width, final int height,
            final String mimeType, final String url, final int thumbWidth,
            final int thumbHeight, final int previewWidth, final int previewHeight, final GMRequestCallback callback) {

        // Two stages: call() works out a local file path, possibly by copying a content Uri, and
        // onResult builds the send message from that path and reports to the callback.
        AsyncExecutor.execute(new AsyncTask<String>() {
            @Override
            public String call() {
                String imageFilePath = imagePath;
                // A string naming an existing file is used as is; anything else is parsed as a Uri
                // and read through the ContentResolver.
                if (!new File(imageFilePath).exists()) {
                    Context context = SdkCoreData.getInstance().getAppContext().getApplicationContext();
                    Uri uri = Uri.parse(imagePath);

                    // The cache file name comes from the provider's display name, or a timestamped
                    // default, before the descriptor is opened.
                    String fileName = getFileName(context, uri);

                    try {
                        ParcelFileDescriptor parcelFileDescriptor =
                                context.getContentResolver().openFileDescriptor(uri, "r");
                        // With no descriptor the original string is returned unchanged, so the
                        // message is still built from it.
                        if (parcelFileDescriptor == null) {
                            return imageFilePath;
                        }
                        // The copy lands in the app cache directory under the resolved name; an
                        // existing file with that name is overwritten.
                        File toFile = new File(context.getCacheDir(), fileName);
                        // try-with-resources closes the output stream, the input stream and the
                        // descriptor in reverse order, even when copy throws.
                        try (ParcelFileDescriptor descriptor = parcelFileDescriptor;
                                FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
                                FileOutputStream outputStream = new FileOutputStream(toFile)) {
                            copy(inputStream, outputStream);
                        }
                        // The path is switched to the cache copy only after the copy finished
                        // without throwing.
                        imageFilePath = toFile.getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e(e);
                    }
                }

                return imageFilePath;
            }
        }, new ResultCallback<String>() {
            @Override
            public void onResult(String path) {
                // A null message from the factory becomes an OTHER_ERROR failure; both outcomes
                // also carry a boolean "success" key next to the code.
                GMIMSendMessage message = GMIMSendMessage.constructImageMessage(path, width, height,
                        mimeType, url, thumbWidth, thumbHeight, previewWidth, previewHeight);

                if (message != null) {
                    HashMap<String, Object> hashMap = getResultMap(0, "");
                    hashMap.put("sendMessage", ResultMapBuilder.toJson(message));
                    hashMap.put("success", true);
                    callback.onSuccess(hashMap);
                } else {
                    HashMap<String, Object> hashMap = getResultMap(GenericResultCode.OTHER_ERROR, "message not found");
                    hashMap.put("success", false);
                    callback.onFailed(hashMap);
                }
            }
        });
    }

    @Override
    public GMIMSendMessage constructImageMessageSync(final String imagePath, final int width, final int height,
            final String mimeType, final String url, final int thumbWidth,
            final int thumbHeight, final int previewWidth, final int previewHeight) {
        // Unlike constructImageMessage, no Uri is resolved or copied; the path goes to the factory
        // as given.
        return GMIMSendMessage.constructImageMessage(imagePath, width, height,
                mimeType, url, thumbWidth, thumbHeight, previewWidth, previewHeight);
    }

    @Override
    public GMIMSendMessage constructVoiceMessage(String voiceFileName) {
        return GMIMSendMessage.constructVoiceMessage(voiceFileName);
    }

    @Override
    public String getTextContent(GMIMMessage message) {
        return message.getTextContent();
    }

    @Override
    public GMIMImage getImage(GMIMMessage message) {
        return message.getImage();
    }

    @Override
    public String getVoiceId(GMIMMessage message) {
        return message.getVoiceId();
    }

    @Override
    public GMIMSendMessage skipRealSendAndMarkAsSent(GMIMSendMessage message) {
        // Changes the given instance and returns that same object, so a later sendMessage with it
        // takes the addMessage path.
        message.bSkipRealSend = true;
        return message;
    }

    @Override
    public void recallMessage(String conversationIdentifier, final String messageId,
            final GMRequestCallback callback) {
        // Checks the conversation id first and the message id second, each failing with
        // OTHER_ERROR before the service is called.
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
        .recallMessage(conversationIdentifier, messageId, new IMRequestListener<IMMessage>() {
            @Override
            public void onSuccess(IMMessage result) {
                // The recalled message the service returns is not passed on; success carries only
                // code 0.
                callback.onSuccess(getResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public String broadCastSendMessage(GMIMSendMessage message, int type, String gameChannel,
            final GMRequestCallback callback) {
        // Checks run in order: null message, empty channel, then numeric parsing after the send
        // data is built. Each failure returns null, so the caller gets no uuid.
        if (null == message) {
            onFailed(callback, "message == null");
            return null;
        }
        if (TextUtils.isEmpty(gameChannel)) {
            onFailed(callback, "empty conversationId " + gameChannel);
            return null;
        }

        IIMService imService = ServiceManager.get().getService(IIMService.class);
        MsgSendData msgSendData = IMModelConverter.toMsgSendData(message);
        // Same image substitution as in sendMessage, with upload failures reported through this
        // callback.
        if (message.oImageInfo != null) {
            MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
            imgSendData.path = message.oImageInfo.originImageURL;
            imgSendData.mimeType = message.oImageInfo.mimeType;
            imgSendData.type = message.oImageInfo.mimeType;
            imgSendData.thumbWidth = message.oImageInfo.thumbImageWidth;
            imgSendData.thumbHeight = message.oImageInfo.thumbImageHeight;
            imgSendData.previewWidth = message.oImageInfo.previewImageWidth;
            imgSendData.previewHeight = message.oImageInfo.previewImageHeight;
            imgSendData.realWidth = message.oImageInfo.imageWidth;
            imgSendData.realHeight = message.oImageInfo.imageHeight;

            MsgSendData msgSendDataImg = MsgSendData.constructSendImgMsgData(imgSendData,
                    new MediaMsgUploadListener() {
                        @Override
                        public void onUploadProgress(String messageId) {

                        }

                        @Override
                        public void onUploadSuccess(String messageId, boolean success) {

                        }

                        @Override
                        public void onUploadFail(String messageId, boolean failed) {
                            reportUploadFailure(messageId, 2,
                                    "upload fail");
                        }

                        @Override
                        public void onGetUrlSuccess(String messageId, boolean success) {

                        }

                        @Override
                        public void onGetUrlFail(String messageId, boolean failed) {
                            reportUploadFailure(messageId, 4,
                                    "get upload url fail");
                        }

                        private void reportUploadFailure(String messageId, int errorCode, String errorMessage) {
                            HashMap<String, Object> resultMap = new HashMap<>();
                            resultMap.put("messageId", messageId);
                            GMIMSendMessageRet sendMessageRet = new GMIMSendMessageRet();
                            sendMessageRet.fileUploadErrorCode = errorCode;
                            sendMessageRet.fileUploadErrorMessage = errorMessage;
                            resultMap.put("ret", ResultMapBuilder.toJson(sendMessageRet));
                            callback.onFailed(resultMap);
                        }
                    });
            msgSendDataImg.localExt = msgSendData.localExt;
            msgSendDataImg.content = msgSendData.content;
            msgSendDataImg.ext = msgSendData.ext;
            msgSendDataImg.msgType = msgSendData.msgType;
            msgSendDataImg.mentionedUsers = msgSendData.mentionedUsers;

            msgSendData = msgSendDataImg;
        }

        // gameChannel must be a decimal number that fits in a long; anything else fails like an
        // empty one.
        long channel;
        try {
            // For example "12345" gives channel 12345 and "-7" gives -7, while "abc" or a value
            // past Long.MAX_VALUE throws and is reported as an invalid conversationId.
            channel = Long.parseLong(gameChannel);
        } catch (NumberFormatException e) {
            onFailed(callback, "invalid conversationId " + gameChannel);
            return null;
        }
        // Returns the service's uuid, and the listener picks success or failure on resultCode 0
        // with the converted op result under "ret".
        return imService.broadcastSendMessage(type, channel,
                msgSendData, new MsgOpListener() {
                    @Override
                    public void onResult(MsgOpResult opResult, IMMessage message) {
                        HashMap<String, Object> resultMap = getResultMap(opResult.resultCode, opResult.extraInfo);
                        resultMap.put("ret", ResultMapBuilder.toJson(IMModelConverter.toGMSendMessageRet(opResult)));

                        if (opResult.resultCode == 0) {
                            callback.onSuccess(resultMap);
                        } else {
                            callback.onFailed(resultMap);
                        }
                    }
                });
    }

    @Override
    public void loadNewBroadCastMessage(String conversationIdentifier, int type, long nextCursor, long limit,
            final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationIdentifier)) {
            onFailed(callback, "empty conversationId " + conversationIdentifier);
            return;
        }

        long channel;
        try {
            // Same parse rule as broadCastSendMessage: "42" becomes channel 42, and non-numeric or
            // overflowing text fails before the service is called.
            channel = Long.parseLong(conversationIdentifier);
        } catch (NumberFormatException e) {
            onFailed(callback, "invalid conversationId " + conversationIdentifier);
            return;
        }
        ServiceManager.get().getService(IIMService.class)
            .broadcastRecvNewMessage(type, channel, nextCursor, limit, new IMRequestListener<IMMsgPageData>() {
                @Override
                public void onSuccess(IMMsgPageData ret) {
                    HashMap<String, Object> resultMap = getResultMap(0, "");
                    // "nextCursor" is always set, while "messagesArray" is added only for a
                    // non-null list, so a missing key means the service sent no list.
                    resultMap.put("nextCursor", ret.nextCursor);
                    if (ret.messageList != null) {
                        List<GMIMMessage> messages = new ArrayList<>();
                        for (IMMessage msg: ret.messageList) {
                            messages.add(IMModelConverter.toGMMessage(msg));
                        }
                        resultMap.put("messagesArray", ResultMapBuilder.toJson(messages));
                    }

                    callback.onSuccess(resultMap);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                    callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                }
            });
    }

    @Override
    public void broadCastUserCounter(List<GMIMBroadCastRet> conversationsArray, int type,
        final GMRequestCallback callback) {
        if (null == conversationsArray) {
            onFailed(callback, "conversationsArray == null");
            return;
        }

        ServiceManager.get().getService(IIMService.class)
                .getUserCount(type, IMModelConverter.toUserCounts(conversationsArray), new IMRequestListener<List<IMConversationUserCount>>() {
                @Override
                public void onSuccess(List<IMConversationUserCount> result) {
                HashMap<String, Object> resultMap = getResultMap(0, "");
                List<GMIMBroadCastRet> broadCastRets = new ArrayList<>();
                for (IMConversationUserCount ret : result) {
                    broadCastRets.add(IMModelConverter.toGMBroadCastRet(ret));
                }
                resultMap.put("infosArray", ResultMapBuilder.toJson(broadCastRets));

                callback.onSuccess(resultMap);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                }
            });
    }

    // 获取指定inbox下好友资料
    @Override
    public void fetchUserInfoInInbox(int inbox, long targetUserID,
        final GMRequestCallback callback) {
        // Neither the inbox nor the target user id is checked before the request.
        ServiceManager.get().getService(IIMService.class)
            .fetchUserInfoInInbox(inbox, targetUserID, new IMRequestListener<IMDetailUserInfo>() {
                @Override
                public void onSuccess(IMDetailUserInfo info) {
                    HashMap<String, Object> resultMap = getResultMap(0, "");
                    // The profile is built from four fields of the service's detail info: basic
                    // and detail extension info, nickname and portrait.
                    GMIMUserProfile userProfile = new GMIMUserProfile();
                    userProfile.basicExtInfo = info.getBasic_ext_info();
                    userProfile.detailExtInfo = info.getDetail_ext_info();
                    userProfile.userNickName = info.getNick_name();
                    userProfile.userPortrait = info.getPortrait();
                    resultMap.put("profile", ResultMapBuilder.toJson(userProfile));

                    callback.onSuccess(resultMap);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                    callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                }
            });
    }

    // 修改用户黑名单列表
    @Override
    public void modifyUsersBlockList(int modifyListType,
        List<Long> arrUserID, boolean shouldAddToList,
        final GMRequestCallback callback) {
        // Only a null list is rejected; an empty one is forwarded, along with the list type and
        // add flag as given.
        if (null == arrUserID) {
            onFailed(callback, "arrUserID == null");
            return;
        }

        ServiceManager.get().getService(IIMService.class)
            .modifyUsersBlockList(modifyListType, arrUserID, shouldAddToList,
                new IMRequestListener<List<Long>>() {
                    @Override
                    public void onSuccess(List<Long> data) {
                        HashMap<String, Object> resultMap = getResultMap(0, "");
                        // The caller gets back the id list exactly as the service reported it,
                        // serialized under "modifiedUsers".
                        resultMap.put("modifiedUsers", ResultMapBuilder.toJson(data));

                        callback.onSuccess(resultMap);
                    }

                    @Override
                    public void onFailure(IMErrorInfo errorInfo) {
                        callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                    }
                });
    }

    // 获取用户黑名单关系
    @Override
    public void fetchUserBlockStatusInInbox(int inbox, long targetGUID,
        final GMRequestCallback callback) {
        ServiceManager.get().getService(IIMService.class)
            .fetchUserBlockStatusInInbox(inbox, targetGUID, new IMRequestListener<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    HashMap<String, Object> resultMap = getResultMap(0, "");
                    // The Boolean is stored as is, not as JSON, unlike most payloads in this
                    // class.
                    resultMap.put("isInBlockList", result);
                    callback.onSuccess(resultMap);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                    callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                }
            });
    }

    @Override
    public void fetchBlockListUsersInInbox(int inbox, long pageToken,
        int count, final GMRequestCallback callback) {
        ServiceManager.get().getService(IIMService.class)
            .fetchBlockListUsersInInbox(inbox, pageToken, count, new IMRequestListener<IMBlockListInfo>() {
                @Override
                public void onSuccess(IMBlockListInfo result) {
                    HashMap<String, Object> resultMap = getResultMap(0, "");
                    // "nextCursor" and "hasMore" are always set for paging. "blockListUsers"
                    // appears only for a non-null list, each entry keeping the creation time as
                    // createAt and the user id.
                    resultMap.put("nextCursor", result.nextCursor);
                    resultMap.put("hasMore", result.hasMore);
                    if (result.userList != null) {
                        List<GMIMBlockListUser> users = new ArrayList<>();
                        for (IMBlockUserInfo u : result.userList) {
                            GMIMBlockListUser blockListUser = new GMIMBlockListUser();
                            blockListUser.createAt = u.createTime;
                            blockListUser.userID = u.userId;
                            users.add(blockListUser);
                        }
                        resultMap.put("blockListUsers", ResultMapBuilder.toJson(users));
                    }

                    callback.onSuccess(resultMap);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                    callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
                }
            });
    }

    @NotNull
    private HashMap<String, Object> getResultMap(int code, String message) {
        return ResultMapBuilder.buildResultMap(code, message);
    }

    /**
     * Early-validation failures all share the OTHER_ERROR code.
     */
    private void onFailed(GMRequestCallback callback, String errorMessage) {
        onFailed(callback, GenericResultCode.OTHER_ERROR, errorMessage);
    }

    private void onFailed(GMRequestCallback callback, int code, String errorMessage) {
        // Logs at warn level under the "im-g" tag before reporting, so early rejections are
        // visible in logs even if the caller ignores them.
        Timber.tag("im-g").w(errorMessage);
        callback.onFailed(getResultMap(code, errorMessage));
    }

    /**
     * Mirrors the positions in a list of count rows, in place and kept ascending; null stays null.
     */
    private static void mirror(List<String> indexes, int count) {
        // The lists must be mutable and hold integer strings, since they are changed in place and
        // each entry is parsed.
        if (indexes == null) {
            return;
        }
        // Reversing before mapping keeps the result ascending. With count 10, ["2","5"] becomes
        // ["5","2"] and then ["4","7"].
        Collections.reverse(indexes);
        indexes.replaceAll(index -> String.valueOf(count - 1 - Integer.parseInt(index)));
    }

    private String getFileName(Context context, Uri uri) {
        // The default name is "tmp_" followed by the current time in milliseconds. It is used when
        // the provider returns no cursor or no name, or when its display name reduces to nothing
        // usable.
        String result = "tmp_" + System.currentTimeMillis();

        // Null projection, selection and sort ask for every column of the Uri's row.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(
                    OpenableColumns.DISPLAY_NAME);

            // Only the first row is read, since one Uri yields one name. No row, no name column or
            // a null name keeps the default.
            String displayName = nameIndex >= 0 && cursor.moveToFirst() ? cursor.getString(nameIndex) : null;
            if (displayName != null) {
                // File.getName keeps only the last path part, so "a/b/photo.jpg" gives "photo.jpg"
                // and "../x.png" gives "x.png". The checks below keep the cache file a plain name
                // inside the cache directory.
                String baseName = new File(displayName).getName();
                if (!baseName.isEmpty() && !".".equals(baseName) && !"..".equals(baseName)) {
                    result = baseName;
                }
            }

            // Closed once the name is read, before the method returns.
            cursor.close();
        }

        return result;
    }

    /**
     * Uses the COPY_BUF_SIZE buffer.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, COPY_BUF_SIZE);
    }

    /**
     * Returns the total number of bytes written. Neither stream is flushed or closed here; the
     * caller owns both.
     */
    public static long copy(InputStream in, OutputStream out, int bufSize) throws IOException {
        long size = 0;

        byte[] buf = new byte[bufSize];
        int n;

        // The loop ends only at end of stream (-1). A read of 0 bytes writes nothing and loops
        // again, and a short read writes only the n bytes it got.
        while (-1 != (n = in.read(buf))) {
            out.write(buf, 0, n);


            // The total is a long, so copies past Integer.MAX_VALUE bytes still count correctly.
            // For example, 20000 bytes read in full 8024-byte chunks gives 8024 + 8024 + 3952 =
            // 20000.
            size += n;
        }

        return size;
    }
}
