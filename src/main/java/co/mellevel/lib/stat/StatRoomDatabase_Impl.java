package co.mellevel.lib.stat;

import androidx.room.RoomDatabase;
import androidx.room.k;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class StatRoomDatabase_Impl extends StatRoomDatabase {
  private volatile StatEventDao _statEventDao;

  private volatile ConnDao _connDao;

  @Override
  protected a.o.a.c a(androidx.room.a_2 config) {
    // Schema version 3; the identity hash written to room_master_table must match the one passed
    // below or opening the database fails.
    final k _openCallback = new k(config, new k.a_2(3) {
      @Override
      public void a(a.o.a.b _db) {
        // Creation statements must match the column sets checked in the validation below, or the
        // first open after creation throws.
        _db.b("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        _db.b("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1acd8e4b91254d95496d3d9ed81e1bf0')");
      }

      @Override
      public void b(a.o.a.b _db) {
        _db.b("DROP TABLE IF EXISTS `stat_cache`");
        _db.b("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void c(a.o.a.b _db) {
        // Notifies registered callbacks that the database was just created.
        if (StatRoomDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.g.size(); _i < _size; _i++) {
            ((RoomDatabase.b) StatRoomDatabase_Impl.this.g.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(a.o.a.b _db) {
        // Stores the opened connection before callbacks run so they can use the database.
        StatRoomDatabase_Impl.this.a_5 = _db;
        StatRoomDatabase_Impl.this.a(_db);
        if (StatRoomDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.g.size(); _i < _size; _i++) {
            ((RoomDatabase.b) StatRoomDatabase_Impl.this.g.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void e(a.o.a.b _db) {
      }

      @Override
      public void f(a.o.a.b _db) {
        androidx.room.p.b.a(_db);
      }

      @Override
      protected void g(a.o.a.b _db) {
        // Validates after migration that stat_cache and conns exist with exactly these columns,
        // types, nullability and primary key positions; any mismatch throws IllegalStateException
        // naming the expected and found layouts.
        final HashMap<String, androidx.room.p.c.a_2> _columnsStatCache = new HashMap<String, androidx.room.p.c.a_2>(3);
        _columnsStatCache.put("id", new androidx.room.p.c.a_2("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new androidx.room.p.c.a_2("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new androidx.room.p.c.a_2("event_value", "TEXT", false, 0));
        final HashSet<androidx.room.p.c.b> _foreignKeysStatCache = new HashSet<androidx.room.p.c.b>(0);
        final HashSet<androidx.room.p.c.d> _indicesStatCache = new HashSet<androidx.room.p.c.d>(0);
        final androidx.room.p.c _infoStatCache = new androidx.room.p.c("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        final androidx.room.p.c _existingStatCache = androidx.room.p.c.a(_db, "stat_cache");
        if (! _infoStatCache.equals(_existingStatCache)) {
          throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                  + " Expected:\n" + _infoStatCache + "\n"
                  + " Found:\n" + _existingStatCache);
        }
        final HashMap<String, androidx.room.p.c.a_2> _columnsConns = new HashMap<String, androidx.room.p.c.a_2>(5);
        _columnsConns.put("server_ip", new androidx.room.p.c.a_2("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new androidx.room.p.c.a_2("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new androidx.room.p.c.a_2("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new androidx.room.p.c.a_2("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new androidx.room.p.c.a_2("is_changed", "INTEGER", true, 0));
        final HashSet<androidx.room.p.c.b> _foreignKeysConns = new HashSet<androidx.room.p.c.b>(0);
        final HashSet<androidx.room.p.c.d> _indicesConns = new HashSet<androidx.room.p.c.d>(0);
        final androidx.room.p.c _infoConns = new androidx.room.p.c("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final androidx.room.p.c _existingConns = androidx.room.p.c.a(_db, "conns");
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
    final a.o.a.c.b.a_2 _sqliteConfigBuilder = a.o.a.c.b.a(config.b);
    _sqliteConfigBuilder.a(config.c);
    _sqliteConfigBuilder.a(_openCallback);
    final a.o.a.c.b _sqliteConfig = _sqliteConfigBuilder.a();
    final a.o.a.c _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.g d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Tables watched for invalidation; the names must match the tables created above.
    return new androidx.room.g(this, _shadowTablesMap, _viewTables, "stat_cache","conns");
  }

  @Override
  public ConnDao connDao() {
    // Double-checked lazy creation; the field is volatile so other threads see a fully built DAO.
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
