package co.mellevel.lib.stat;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.l;

import java.util.ArrayList;
import java.util.List;

public final class StatEventDaoImpl implements StatEventDao {
  private final RoomDatabase __db;

  private final androidx.room.c __insertionAdapterOfStatItem;

  private final androidx.room.b __deletionAdapterOfStatItem;

  public StatEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatItem = new androidx.room.c<StatItem>(__db) {
      @Override
      public String c() {
        // nullif(?, 0) makes an id of 0 insert as NULL so SQLite assigns a new autoincrement id;
        // OR IGNORE silently skips rows whose id already exists.
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void a(a.o.a.f stmt, StatItem value) {
        stmt.a(1, value.id);
        if (value.eventId == null) {
          stmt.b(2);
        } else {
          stmt.a(2, value.eventId);
        }
        if (value.eventValue == null) {
          stmt.b(3);
        } else {
          stmt.a(3, value.eventValue);
        }
      }
    };
    this.__deletionAdapterOfStatItem = new androidx.room.b<StatItem>(__db) {
      @Override
      public String c() {
        // Rows are deleted by id, so only items read back from the table carry a usable id.
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
      }

      @Override
      public void a(a.o.a.f stmt, StatItem value) {
        stmt.a(1, value.id);
      }
    };
  }

  @Override
  public void delete(final StatItem... items) {
    __db.b();
    __db.c();
    try {
      __deletionAdapterOfStatItem.a(items);
      __db.k();
    } finally {
      __db.e();
    }
  }

  @Override
  public void insert(final StatItem... items) {
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfStatItem.a(items);
      __db.k();
    } finally {
      __db.e();
    }
  }

  @Override
  public List<StatItem> getBatch(int limit) {
    // No ORDER BY, so the order of rows in a batch is not guaranteed.
    final String _sql = "SELECT * FROM stat_cache LIMIT ?";
    final l _statement = l.b(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    __db.b();
    final Cursor _cursor = androidx.room.p.b.a(__db, _statement, false);
    try {
      final int _cursorIndexOfId = androidx.room.p.a_2.a(_cursor, "id");
      final int _cursorIndexOfEventId = androidx.room.p.a_2.a(_cursor, "event_id");
      final int _cursorIndexOfEventValue = androidx.room.p.a_2.a(_cursor, "event_value");
      // Returns an empty list, never null, when the table is empty.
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
      _statement.b();
    }
  }
}
