/*
 * Carries out StatEventDao on the stat_cache table, mapping StatItem's id, eventId and eventValue
 * to the id, event_id and event_value columns. Inserts and deletes go through Room adapters, with
 * one transaction per call. getBatch reads rows into new StatItem objects and releases its cursor
 * and pooled query in finally. StatAgent writes through insert and replays cached events through
 * getBatch followed by delete.
 */
package co.mellevel.lib.stat;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StatEventDaoImpl implements StatEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfStatItem;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStatItem;

  public StatEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id. A
    // fresh StatItem with id 0 gets a new row, while an id that is already stored is skipped by OR
    // IGNORE.
    this.__insertionAdapterOfStatItem = new EntityInsertionAdapter<StatItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
        if (value.eventId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventId);
        }
        if (value.eventValue == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventValue);
        }
      }
    };
    // Rows are deleted by id, so only items read back through getBatch, which carry their stored
    // ids, match; an item with id 0 removes nothing.
    this.__deletionAdapterOfStatItem = new EntityDeletionOrUpdateAdapter<StatItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void delete(final StatItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStatItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final StatItem... items) {
    __db.assertNotSuspendingTransaction();
    // All items are written in one transaction, so a failure on any of them rolls back the whole
    // call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StatItem> getBatch(int limit) {
    // There is no ORDER BY, so the query does not fix which rows a batch returns. A limit of 3
    // returns at most 3 rows.
    final String _sql = "SELECT * FROM stat_cache LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final List<StatItem> _result = new ArrayList<StatItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StatItem _item;
        _item = new StatItem();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.eventId = _tmpEventId;
        final String _tmpEventValue;
        _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.eventValue = _tmpEventValue;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
