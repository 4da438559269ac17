/*
 * Holds one process-wide Room database file, stat_cache_db, which exposes the event-cache and
 * connection DAOs. buildDatabase creates it once from the application context. getInstance builds
 * it when given a context and otherwise only returns what exists, which may be null. The two
 * migrations bring the connection schema to version 3.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.crashlytics.android.Crashlytics;

public abstract class StatRoomDatabase extends RoomDatabase {
    public abstract StatEventDao statEventDao();
    public abstract ConnDao connDao();

    private static StatRoomDatabase instance;

    public static StatRoomDatabase getInstance(Context context) {
        buildDatabase(context);
        return instance;
    }

    /**
     * A null context or an existing instance makes this a no-op. A failed build is logged and
     * leaves instance null, so callers must check for null.
     */
    public static synchronized void buildDatabase(Context context) {
        if (instance == null && context != null) {
            try {
                // Upgrade paths not covered by the two migrations fall back to dropping and
                // recreating the tables, which loses cached rows.
                instance = Room.databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "stat_cache_db")
                        .addMigrations(migration1To2, migration2To3)
                        .fallbackToDestructiveMigration()
                        .build();
            } catch (Exception e) {
                Crashlytics.logException(e);
                instance = null;
            }
        }
    }

    static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conn' ('server_ip' TEXT NOT NULL, 'port' INTEGER NOT NULL, 'protocol' TEXT, 'score' INTEGER NOT NULL, 'server_area' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip', 'port'))");
            database.execSQL("CREATE UNIQUE INDEX 'index_conn_server_ip_port' ON 'conn' ('server_ip', 'port')");
        }
    };

    static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The version 2 conn table is dropped with its rows rather than copied, and conns is
            // then created with server_ip alone as its key.
            database.execSQL("DROP TABLE IF EXISTS 'conn'");
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conns' ('server_ip' TEXT NOT NULL, 'score' INTEGER NOT NULL, 'server_attribute' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip'))");
        }
    };
}
