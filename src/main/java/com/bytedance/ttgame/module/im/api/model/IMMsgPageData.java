/*
 * One page of IMMessages, with cursors to the pages before and after it.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMMsgPageData {

    public List<IMMessage> messageList;

    public long preCursor;

    public long nextCursor;
}
