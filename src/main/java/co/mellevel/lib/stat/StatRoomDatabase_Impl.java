/*
 * Supplies the concrete StatRoomDatabase for schema version 3 by building the SQLite open helper,
 * the invalidation tracker and the two DAOs. The open helper's delegate creates the tables on a
 * fresh install and drops them for a destructive migration. After a migration it compares the live
 * stat_cache and conns schemas against the expected ones. The DAOs are created lazily, one per
 * database instance, and shared by every caller.
 */
package co.mellevel.lib.stat;

import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class StatRoomDatabase_Impl extends StatRoomDatabase {
  /**
   * Volatile, so the unlocked fast path in statEventDao and connDao sees a fully built DAO once
   * another thread has set it.
   */
  private volatile StatEventDao _statEventDao;

  private volatile ConnDao _connDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 3 must match the migrations' target, and the first string argument equals the one
    // stored in room_master_table when the tables are created.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // stat_cache ids use AUTOINCREMENT, which StatEventDaoImpl relies on when it binds an id
        // of 0 as NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1acd8e4b91254d95496d3d9ed81e1bf0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped. The INSERT OR REPLACE in createAllTables later
        // overwrites row 42 instead of failing on it.
        _db.execSQL("DROP TABLE IF EXISTS `stat_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to each registered RoomDatabase.Callback, in list order.
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) StatRoomDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before any registered
        // callback runs.
        StatRoomDatabase_Impl.this.mDatabase = _db;
        StatRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) StatRoomDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives the name, the type, whether it is NOT NULL, and its primary key
        // position: id is column 1 of the key, and the others are 0.
        final HashMap<String, TableInfo.Column> _columnsStatCache = new HashMap<String, TableInfo.Column>(3);
        _columnsStatCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatCache = new TableInfo("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        final TableInfo _existingStatCache = TableInfo.read(_db, "stat_cache");
        // Any difference, such as a missing column, a changed type or a different key, aborts
        // opening with an IllegalStateException that lists the expected and found schemas.
        if (! _infoStatCache.equals(_existingStatCache)) {
          throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                  + " Expected:\n" + _infoStatCache + "\n"
                  + " Found:\n" + _existingStatCache);
        }
        // Must match the conns table created by migration2To3 and by createAllTables: server_ip
        // TEXT NOT NULL as the sole key, with server_attribute the only nullable column.
        final HashMap<String, TableInfo.Column> _columnsConns = new HashMap<String, TableInfo.Column>(5);
        _columnsConns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConns = new TableInfo("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final TableInfo _existingConns = TableInfo.read(_db, "conns");
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
    // The configured factory makes the helper with this callback, so table creation and migration
    // run through the delegate above when the database is opened.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only stat_cache and
    // conns are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stat_cache","conns");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, then empties both tables in one transaction, so either
    // both are cleared or neither is.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stat_cache`");
      _db.execSQL("DELETE FROM `conns`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public ConnDao connDao() {
    // The unlocked read serves the common case, and the second check inside synchronized keeps a
    // racing thread from building another ConnDaoImpl.
    if (_connDao != null) {
      return _connDao;
    } else {
      synchronized(this) {
        if(_connDao == null) {
          _connDao = new ConnDaoImpl(this);
        }
        return _connDao;
      }
    }
  }

  @Override
  public StatEventDao statEventDao() {
    // Uses the same lazy pattern for the event DAO, so every call from StatAgent gets the same
    // StatEventDaoImpl.
    if (_statEventDao != null) {
      return _statEventDao;
    } else {
      synchronized(this) {
        if(_statEventDao == null) {
          _statEventDao = new StatEventDaoImpl(this);
        }
        return _statEventDao;
      }
    }
  }
}
