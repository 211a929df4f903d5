/*
 * Conversation type codes copied from the api's constants of the same meaning, so values from
 * either side compare equal: one-to-one, group, live and broadcast.
 */
package app.optional.im;

/**
 * Core constants; the values are those of the api IMConstants.
 */
public class IMConstants {

    public interface ConversationType {
        int ONE_TO_ONE_CHAT = com.bytedance.ttgame.module.im.api.IMConstants.ConversationType.SINGLE;
        int GROUP_CHAT = com.bytedance.ttgame.module.im.api.IMConstants.ConversationType.GROUP;
        int LIVE_CHAT = com.bytedance.ttgame.module.im.api.IMConstants.ConversationType.LIVE;
        int BROADCAST_CHAT = com.bytedance.ttgame.module.im.api.IMConstants.ConversationType.BROADCAST;
    }
}
