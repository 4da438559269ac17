/*
 * Declares batched reads, inserts and deletes of cached events in stat_cache.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface StatEventDao {
    List<StatItem> getBatch(int limit);

    void insert(StatItem... items);

    void delete(StatItem... items);
}
