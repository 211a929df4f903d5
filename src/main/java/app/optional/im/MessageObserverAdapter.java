/*
 * Wraps exactly one of two API observer kinds, set by which constructor ran. The full observer
 * gets the whole converted message list, or one converted message. The simple observer gets uuids
 * and index positions. For a list change, it compares the uuid snapshot taken before the change
 * with the registry's list read after getIMMessages.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands a model's changes to an API observer: the messages, or the insert and remove positions
 * between the uuid lists before and after getIMMessages.
 */
public class MessageObserverAdapter {
    private final IIMMessageObserver observer;
    private final IIMSimpleMessageObserver simpleObserver;

    public MessageObserverAdapter(IIMMessageObserver observer) {
        this.observer = observer;
        this.simpleObserver = null;
    }

    public MessageObserverAdapter(IIMSimpleMessageObserver observer) {
        this.observer = null;
        this.simpleObserver = observer;
    }

    /**
     * before is the copy of the registry's uuids that MessageModel took ahead of this call.
     */
    void onListChange(String conversationId, List<String> before) {
        List<IMMessage> messages = MessageModelRegistry.getIMMessages(conversationId);
        // With no message list, neither observer hears anything.
        if (messages == null) {
            return;
        }
        if (observer != null) {
            observer.onMessageListChange(conversationId, messages);
            return;
        }
        List<String> after = MessageModelRegistry.getUuids(conversationId);
        // The simple observer always gets this call with 0 before the call that carries the
        // positions.
        simpleObserver.onMessageListChange(conversationId, 0);
        // The third argument lists inserted positions (uuids in after but not in before), and the
        // fourth lists removed ones. For example, before [a, b, c] and after [a, c, d] give
        // inserted ["2"] and removed ["1"].
        simpleObserver.onMessageListChange(conversationId, 0, positions(after, before), positions(before, after));
    }

    void onUpdate(String conversationId, LocalMessage message) {
        if (observer != null) {
            observer.onMessageUpdate(conversationId, IMModelConverter2.toIMMessage(message));
        } else {
            simpleObserver.onMessageUpdate(conversationId, message.getUuid());
        }
    }

    /**
     * The positions in list of the uuids that other lacks.
     */
    private static List<String> positions(List<String> list, List<String> other) {
        // other goes into a set so each lookup is quick. Positions come back as decimal strings,
        // in list order.
        Set<String> set = new HashSet<>(other);
        List<String> positions = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (!set.contains(list.get(i))) {
                positions.add(String.valueOf(i));
            }
        }
        return positions;
    }
}
