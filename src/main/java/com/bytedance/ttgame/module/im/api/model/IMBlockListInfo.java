package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * One page of a block list; pass nextCursor to fetch the next page while hasMore.
 */
public class IMBlockListInfo {

    public boolean hasMore;

    public long nextCursor;

    /**
     * Not initialized here, so it is null until set.
     */
    public List<IMBlockUserInfo> userList;
}
