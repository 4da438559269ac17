/*
 * Runs the ConnDao operations against the conns table of a RoomDatabase, mapping serverIp, score,
 * serverAttribute, connTimes and isChanged each to one column. Writes go through Room adapters
 * built once in the constructor and bound per entity, and each call's batch runs inside one
 * transaction. Reads take a pooled query, walk a Cursor by column index and copy each row into a
 * new Conn. The cursor and query are released in finally blocks, so they are freed even when an
 * exception is thrown. StatRoomDatabase_Impl creates one instance per database and hands it out
 * from connDao.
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

public final class ConnDaoImpl implements ConnDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfConn;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConn;

  public ConnDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Because server_ip is the primary key, OR REPLACE turns an insert of a known address into an
    // overwrite: inserting a Conn for an existing IP replaces its score, attribute, count and
    // flag.
    this.__insertionAdapterOfConn = new EntityInsertionAdapter<Conn>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conn value) {
        // Null strings must be bound with bindNull, and the placeholder indexes 1 to 5 follow the
        // column order of the INSERT.
        if (value.serverIp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serverIp);
        }
        stmt.bindLong(2, value.score);
        if (value.serverAttribute == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serverAttribute);
        }
        stmt.bindLong(4, value.connTimes);
        // isChanged is stored as 1 or 0, and getAll and findByServerIp turn it back into a boolean
        // with != 0.
        final int _tmp;
        _tmp = value.isChanged ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    // Deletion matches on server_ip only, so any Conn carrying the right address removes the row,
    // whatever its other fields hold.
    this.__deletionAdapterOfConn = new EntityDeletionOrUpdateAdapter<Conn>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `conns` WHERE `server_ip` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conn value) {
        if (value.serverIp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serverIp);
        }
      }
    };
  }

  @Override
  public void insert(final Conn... conns) {
    __db.assertNotSuspendingTransaction();
    // The whole array goes in one transaction: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConn.insert(conns);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Conn... conns) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per element, and an address with no matching row
      // changes nothing.
      __deletionAdapterOfConn.handleMultiple(conns);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Conn> getAll() {
    final String _sql = "SELECT * FROM conns";
    // acquire takes a statement from Room's pool, and it must be handed back with release, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop, and a missing column throws
      // instead of reading the wrong slot.
      final int _cursorIndexOfServerIp = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
      final int _cursorIndexOfConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
      final int _cursorIndexOfIsChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
      // The list is sized from the row count, so an empty table yields an empty list, never null.
      final List<Conn> _result = new ArrayList<Conn>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Conn _item;
        final String _tmpServerIp;
        _tmpServerIp = _cursor.getString(_cursorIndexOfServerIp);
        _item = new Conn();
        _item.serverIp = _tmpServerIp;
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _item.score = _tmpScore;
        final String _tmpServerAttribute;
        _tmpServerAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
        _item.serverAttribute = _tmpServerAttribute;
        final int _tmpConnTimes;
        _tmpConnTimes = _cursor.getInt(_cursorIndexOfConnTimes);
        _item.connTimes = _tmpConnTimes;
        final boolean _tmpIsChanged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsChanged);
        _tmpIsChanged = _tmp != 0;
        _item.isChanged = _tmpIsChanged;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Conn findByServerIp(String serverIp) {
    // IS, unlike =, also matches when both sides are NULL, so a null serverIp is bound and
    // compared instead of matching nothing.
    final String _sql = "SELECT * FROM conns WHERE server_ip IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverIp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverIp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfServerIp = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
      final int _cursorIndexOfConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
      final int _cursorIndexOfIsChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
      final Conn _result;
      // Only the first row is read, since server_ip as primary key allows at most one match; null
      // is returned when no row matches.
      if(_cursor.moveToFirst()) {
        final String _tmpServerIp;
        _tmpServerIp = _cursor.getString(_cursorIndexOfServerIp);
        _result = new Conn();
        _result.serverIp = _tmpServerIp;
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _result.score = _tmpScore;
        final String _tmpServerAttribute;
        _tmpServerAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
        _result.serverAttribute = _tmpServerAttribute;
        final int _tmpConnTimes;
        _tmpConnTimes = _cursor.getInt(_cursorIndexOfConnTimes);
        _result.connTimes = _tmpConnTimes;
        final boolean _tmpIsChanged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsChanged);
        _tmpIsChanged = _tmp != 0;
        _result.isChanged = _tmpIsChanged;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
