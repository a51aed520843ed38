/* Stand-in for the host platform's raw SQL helper: runs the SQL as written on the embedded H2 database. */
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(sql, params, handler);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(sql, params);
    }
}
