/*
 * Groups the IM module's shared codes and keys into nested interfaces. Their fields are implicitly
 * public, static and final. The IM service interfaces point to these sets in their docs:
 * ConversationType serves as the default inbox, and MemberRole supplies the role values whose 1, 2
 * and 0 match OWNER, ADMIN and NORMAL. Most sets are int codes, but MsgContentKey, MsgExtKey and
 * SharkMsgType are strings. Every MsgExtKey value shares the "a:" prefix, and SharkMsgType codes
 * are numeric text such as "202", so they compare with equals and not with ==.
 */
package com.bytedance.ttgame.module.im.api;

/**
 * Has no fields or methods of its own, so every value is reached as a nested name such as
 * IMConstants.MemberRole.ADMIN. These are compile-time constants, which Java inlines into calling
 * classes, so changing a number here only takes effect in code that is recompiled.
 */
public class IMConstants {
    /**
     * 聊天类型
     */
    public interface ConversationType {
        /**
         * 单聊
         */
        int SINGLE = 1;

        /**
         * 群聊（聊天类型）
         */
        int GROUP = 2;

        /**
         * 直播间聊天
         */
        int LIVE = 3;

        /**
         * 收集箱（单聊和群聊合并到收集箱）
         */
        int BROADCAST = 4;
    }

    /**
     * 消息发送状态
     */
    public interface MsgSendStatus {
        /**
         * 待发送状态
         */
        int PENDING = 0;

        /**
         * 发送中
         */
        int SENDING = 1;

        /**
         * 发送成功
         */
        int SUCCESS = 2;

        /**
         * 发送失败
         */
        int FAIL = 3;

        /**
         * 正常消息（接收的）
         */
        int NORMAL = 5;
    }

    /**
     * 消息类型
     */
    public interface MsgType {
        /**
         * 文本类型
         */
        int TEXT = 10001;
        /**
         * 图片
         */
        int IMAGE = 10003;
        /**
         * 语音 GMIMVoiceBody
         */
        int VOICE = 20000;
    }

    /**
     * 消息内容key
     */
    public interface MsgContentKey {
        /**
         * 文本Key
         */
        String TEXT = "text";
        /**
         * 语音Key
         */
        String VOICE_ID = "GMVoiceID";
        /**
         * 图片宽度Key
         */
        String IMG_WIDTH = "GMImageWidth";
        /**
         * 图片高度Key
         */
        String IMG_HEIGHT = "GMImageHeight";
    }

    /**
     * 消息扩展字段key
     */
    public interface MsgExtKey {
        /**
         * 服务器ID
         */
        String SHARK_SERVER_ID = "a:im_shark_server_id";
        /**
         * 发送者OpenID
         */
        String SHARK_SENDER_OPEN_ID = "a:im_shark_sender_open_id";
        /**
         * 发送者角色ID
         */
        String SHARK_SENDER_ROLE_ID = "a:im_shark_sender_role_id";
        /**
         * 接收者openID
         */
        String SHARK_RECEIVER_OPEN_ID = "a:im_shark_recv_open_id";
        /**
         * 接收者角色ID
         */
        String SHARK_RECEIVER_ROLE_ID = "a:im_shark_recv_role_id";
        /**
         * 消息类型
         */
        String SHARK_MESSAGE_TYPE = "a:im_shark_msg_type";
    }

    /**
     * shark的消息类型
     */
    public interface SharkMsgType {

        /**
         * 收集箱消息
         */
        String SHARK_MSG_TYPE_BROADCAST = "201";

        /**
         * 群聊消息
         */
        String SHARK_MSG_TYPE_GROUP = "202";

        /**
         * 单聊消息
         */
        String SHARK_MSG_TYPE_SINGLE = "203";

    }

    /**
     * 消息操作错误码
     */
    public interface MsgOpResultCode {
        /**
         * 成功
         */
        int SUCCESS = 0;
        /**
         * 数据库错误
         */
        int DB_ERROR = 1;
        /**
         * 非法参数
         */
        int INVALID_PARAM = 2;
        /**
         * 会话不存在
         */
        int CONVERSATION_NOT_FOUND = 3;
        /**
         * 消息正在发送
         */
        int MSG_IS_SENDING = 4;

        /**
         * 用户不在当前会话内
         */
        int USER_NOT_IN_CONVERSATION = 101;
        /**
         * 会话不合法
         */
        int CHECK_CONVERSATION_NOT_PASS = 102;
        /**
         * 消息不合法
         */
        int CHECK_MSG_NOT_PASS = 103;
        /**
         * 消息敏感
         */
        int CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE = 104;
        /**
         * 其他错误
         */
        int OTHER_ERROR = 999;
    }

    /**
     * 拉黑状态
     */
    public interface MsgBlockListStatus {

        /**
         * 相互没有拉黑
         */
        int NONE = 0;
        /**
         * 我拉黑了对方
         */
        int YOU_BLOCK_OTHER = 1;
        /**
         * 对方拉黑了我
         */
        int OTHER_BLOCK_YOU = 2;
        /**
         * 相互拉黑了对方
         */
        int BLOCK_EACH_OTHER = 3;
    }

    /**
     * Every failure code in this set is negative, while MsgOpResultCode uses 0 to 4, 101 to 104
     * and 999. The two sets therefore overlap only at SUCCESS, where both are 0. For example,
     * -1002 can only mean MESSAGE_NOT_FOUND, but a bare 0 does not show which set it came from.
     */
    public interface GenericResultCode {
        /**
         * 成功
         */
        int SUCCESS = 0;
        /**
         * 会话ID非法
         */
        int CONVERSATION_NOT_FOUND = -1001;
        /**
         * 没找到对应ID的消息
         */
        int MESSAGE_NOT_FOUND = -1002;
        /**
         * 参数非法
         */
        int ILLEGAL_PARAMETERS = -1003;
        /**
         * 其他错误
         */
        int OTHER_ERROR = -9999;
    }

    /**
     * ENTER_CONVERSATION is 0, the same as Java's default int value, so an int field that was
     * never assigned reads as an enter action rather than as no action.
     */
    public interface UserActionType {
        /**
         * 用户进入会话页面
         */
        int ENTER_CONVERSATION = 0;
        /**
         * 用户退出会话页面
         */
        int EXIT_CONVERSATION = 1;
    }

    /**
     * 成员在会话中的角色
     */
    public interface MemberRole {
        /**
         * 普通用户
         */
        int NORMAL = 0;
        /**
         * 会话创建者
         */
        int OWNER = 1;
        /**
         * 管理员
         */
        int ADMIN = 2;
        /**
         * 访客
         */
        int VISITOR = 3;
        /**
         * 系统管理员
         */
        int SYSTEM = 4;
    }
}
