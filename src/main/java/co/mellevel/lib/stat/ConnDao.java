/*
 * Declares reads, upserts and deletes on conns rows, which ConnDaoImpl carries out.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface ConnDao {

    List<Conn> getAll();

    Conn findByServerIp(String serverIp);

    void insert(Conn... conns);

    void delete(Conn... conns);
}
