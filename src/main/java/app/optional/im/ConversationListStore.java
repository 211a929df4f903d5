/*
 * Singleton registry of conversation data sources keyed by string id. The constructor creates the
 * unfiltered all-conversations source. initInboxes creates or reuses a filtered source and returns
 * its id, which callers then pass to the query and observer methods. A lookup by a null or unknown
 * id does nothing, or returns null for lists and 0 for the count.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the ConversationDataSources by id; "dataSource_all" has no inbox filter and always exists.
 */
public class ConversationListStore {
    private static final String ALL = "dataSource_all";
    private static final ConversationListStore INSTANCE = new ConversationListStore();

    private final Map<String, ConversationDataSource> sources = new ConcurrentHashMap<>();

    private ConversationListStore() {
        // Created up front so the observer overloads that take no id, and initInboxes(null),
        // always find a source.
        sources.put(ALL, new ConversationDataSource(ALL, null));
    }

    public static ConversationListStore getInstance() {
        return INSTANCE;
    }

    /**
     * Empties each source's cache but keeps every source registered; sources are never removed
     * from the map.
     */
    public void clear() {
        for (ConversationDataSource source : sources.values()) {
            source.clearCache();
        }
    }

    /**
     * Overloads without an id act on the all-conversations source.
     */
    public void addObserver(IIMSimpleConversationObserver observer) {
        addObserver(ALL, observer);
    }

    public void removeObserver(IIMSimpleConversationObserver observer) {
        removeObserver(ALL, observer);
    }

    public void addObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        // A null or unregistered id is ignored silently, and the observer is not kept for later.
        ConversationDataSource source = dataSourceId == null ? null : sources.get(dataSourceId);
        if (source != null) {
            source.addObserver(observer);
        }
    }

    public void removeObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        ConversationDataSource source = dataSourceId == null ? null : sources.get(dataSourceId);
        if (source != null) {
            source.removeObserver(observer);
        }
    }

    /**
     * The id of a source holding only these inboxes; the same inboxes give the same source.
     */
    public String initInboxes(List<Long> inboxIds) {
        if (inboxIds == null) {
            // A null list maps to the unfiltered source, not to a new filtered one.
            return ALL;
        }
        String id = "dataSource_" + StringUtils.join(inboxIds, "_");
        // The id comes only from the list, so calling again with the same ids returns the existing
        // source and keeps its observers.
        if (!sources.containsKey(id)) {
            // Copies the list so later changes by the caller do not alter this source's filter.
            sources.put(id, new ConversationDataSource(id, new ArrayList<>(inboxIds)));
        }
        return id;
    }

    public List<IMConversation> getConversations(String dataSourceId, boolean sort) {
        ConversationDataSource source = dataSourceId == null ? null : sources.get(dataSourceId);
        // An unknown id gives null, not an empty list, so callers must check the result.
        return source == null ? null : source.loadConversations(sort);
    }

    public int getConversationCount(String dataSourceId) {
        ConversationDataSource source = dataSourceId == null ? null : sources.get(dataSourceId);
        return source == null ? 0 : source.getConversationCount();
    }

    public List<String> getConversationIds(String dataSourceId) {
        ConversationDataSource source = dataSourceId == null ? null : sources.get(dataSourceId);
        return source == null ? null : source.getConversationIds();
    }
}
