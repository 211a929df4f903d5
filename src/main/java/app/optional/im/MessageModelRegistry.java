/*
 * Keeps one MessageModel per conversation id in a static map, plus a map of uuid lists used to
 * look up message positions. getOrCreateModel adds a model together with an empty uuid list, and
 * destroyModel removes both. The other methods look a model up and pass pause, resume, paging and
 * lookups to it, returning null or an error code when the id is empty or no model exists.
 * getIMMessages converts a model's messages and replaces that conversation's uuid list, which
 * indexOfUuid scans, so positions reflect the last getIMMessages call.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IMConstants.GenericResultCode;
import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageModelRegistry {

  /**
   * Created by the first getOrCreateModel call; until then every lookup method sees null and
   * returns early.
   */
  private static Map<String, MessageModel> sModelCache;

  /**
   * Synchronized so two callers cannot both create a model for the same id, nor get one that
   * destroyModel is destroying; the other methods read the map without this lock.
   */
  public static synchronized MessageModel getOrCreateModel(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return null;
    }
    if (sModelCache == null) {
      sModelCache = new ConcurrentHashMap<>();
    }

    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      IMLogger.log("im-g, initMessageModel, new MessageModel:" + conversationId);
      model = new MessageModel(conversationId);
      sModelCache.put(conversationId, model);
      sUuidCache.put(conversationId, new CopyOnWriteArrayList<>());
    }

    return model;
  }

  public static synchronized void destroyModel(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return;
    }
    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return;
    }
    // The model is destroyed before it leaves the map; getOrCreateModel waits for both.
    model.destroy();
    sModelCache.remove(conversationId);
    sUuidCache.remove(conversationId);
  }

  public static void pauseModel(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return;
    }
    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return;
    }
    model.pause();
  }

  public static void resumeModel(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return;
    }
    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return;
    }
    model.resume();
  }

  public static List<LocalMessage> getMessages(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return null;
    }

    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return null;
    }

    List<LocalMessage> messages = model.getMessages();
    // The list returned by the model is reversed in place when the reverse message order is set,
    // so each call flips the order of whatever list the model hands back.
    if (IMBridge.isReverseMessageOrder) {
      Collections.reverse(messages);
    }
    return messages;
  }

  /**
   * Maps a conversation id to the uuids of the messages last returned by getIMMessages, in the
   * same order; each list starts empty when the model is created.
   */
  static Map<String, List<String>> sUuidCache = new ConcurrentHashMap<>();

  /**
   * Returns the position of uuid in that list, or -1 for an empty uuid, an unknown conversation or
   * no match; before any getIMMessages call the list is empty, so the answer is -1.
   */
  public static int indexOfUuid(String conversationId, String uuid) {
    if (TextUtils.isEmpty(uuid)) {
      return -1;
    }
    List<String> uuids = MessageModelRegistry.getUuids(conversationId);
    if (uuids == null) {
      return -1;
    }
    int size = uuids.size();
    for (int i = 0; i < size; i++) {
      String s = uuids.get(i);
      if (s != null && uuid.equals(s)) {
        return i;
      }
    }
    return -1;
  }

  public static List<String> getUuids(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return null;
    }
    return sUuidCache.get(conversationId);
  }

  public static List<IMMessage> getIMMessages(String conversationId) {
    List<LocalMessage> messages = getMessages(conversationId);
    if (messages == null) {
      return null;
    }
    List<IMMessage> imMessages = new CopyOnWriteArrayList<>();
    List<String> uuids = new CopyOnWriteArrayList<>();
    for (LocalMessage message : messages) {
      imMessages.add(IMModelConverter2.toIMMessage(message));
      uuids.add(message.getUuid());
    }
    // Replaced whole rather than refilled, so a reader never sees a partial or mixed list.
    sUuidCache.put(conversationId, uuids);
    return imMessages;
  }

  /**
   * Returns ILLEGAL_PARAMETERS for an empty id or when no model was ever created, OTHER_ERROR when
   * no model exists, CONVERSATION_NOT_FOUND when the model has no session, and 0 after handing off
   * to the model. The pull limit is set again on each call, so a change to IMBridge.pullLimit
   * takes effect on the next load.
   */
  public static int loadOlderMessages(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return GenericResultCode.ILLEGAL_PARAMETERS;
    }

    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return GenericResultCode.OTHER_ERROR;
    }
    if (model.getSession() == null) {
      return GenericResultCode.CONVERSATION_NOT_FOUND;
    }

    model.setPullLimit(IMBridge.pullLimit);
    model.loadOlderMessages();
    return 0;
  }

  /**
   * Same checks and result codes as loadOlderMessages.
   */
  public static int loadNewerMessages(String conversationId) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return GenericResultCode.ILLEGAL_PARAMETERS;
    }

    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return GenericResultCode.OTHER_ERROR;
    }
    if (model.getSession() == null) {
      return GenericResultCode.CONVERSATION_NOT_FOUND;
    }

    model.setPullLimit(IMBridge.pullLimit);
    model.loadNewerMessages();
    return 0;
  }

  /**
   * Scans the model's current list without the reverse-order flip done in getMessages.
   * TextUtils.equals lets a null uuid match a message whose uuid is also null. Returns null when
   * no model holds the message.
   */
  public static LocalMessage findMessage(String conversationId, String uuid) {
    if (TextUtils.isEmpty(conversationId) || sModelCache == null) {
      return null;
    }

    MessageModel model = sModelCache.get(conversationId);
    if (model == null) {
      return null;
    }

    List<LocalMessage> messages = model.getMessages();
    for (LocalMessage message : messages) {
      if (message != null && TextUtils.equals(message.getUuid(), uuid)) {
        return message;
      }
    }
    return null;
  }

  /**
   * Looks in the in-memory model first and falls back to the database on the executor; the
   * callback's onFailure runs when neither has the message.
   */
  public static void fetchMessage(String conversationId, String uuid, ResultCallback2<LocalMessage> callback) {
    LocalMessage message = findMessage(conversationId, uuid);
    if (message != null) {
      if (callback != null) {
        callback.onSuccess(message);
      }
      return;
    }
    AsyncExecutor.execute(new AsyncTask<LocalMessage>() {
      @Override
      public LocalMessage call() {
        // The database lookup uses only the uuid, so conversationId matters only for the in-memory
        // search.
        return MessageDao.findByUuid(uuid);
      }
    }, new ResultCallback<LocalMessage>() {
      @Override
      public void onResult(LocalMessage result) {
        // A null row is reported as error -1010, the code describeError labels "im get message
        // fail".
        if (callback != null && result == null) {
          callback.onFailure(new IMError(-1010, "message not found"));
        } else if (callback != null) {
          callback.onSuccess(result);
        }
      }
    });
  }

}
