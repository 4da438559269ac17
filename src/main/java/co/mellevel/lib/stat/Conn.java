package co.mellevel.lib.stat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Connection record of one server in the conns table; its score is copied onto the server of the
 * same host.
 */
@Entity(tableName = "conns")
public class Conn {

    /**
     * The server address is the primary key, so there is one row per server.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "server_ip")
    public String serverIp;

    @ColumnInfo(name = "score")
    public int score;

    @ColumnInfo(name = "server_attribute")
    public String serverAttribute;

    @ColumnInfo(name = "conn_times")
    public int connTimes;

    @ColumnInfo(name = "is_changed")
    public boolean isChanged;

    /**
     * Room builds rows through this empty constructor and the public fields.
     */
    public Conn() {
    }
}
