/*
 * Stand-in for the host platform's transactions. TX.required() joins the thread's open transaction
 * or opens one on a new H2 connection; the outermost handle commits on close, or rolls back when
 * any handle was marked. Work registered with afterCommit (message delivery) runs only after a
 * commit.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class TX {

    static class Scope {
        Connection connection;
        boolean rollback;
        List<Runnable> afterCommit = new ArrayList<>();
    }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        Scope scope = CURRENT.get();
        if (scope != null) {
            return new TXHandle(scope, false);
        }
        scope = new Scope();
        try {
            scope.connection = DB.open();
            scope.connection.setAutoCommit(false);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        CURRENT.set(scope);
        return new TXHandle(scope, true);
    }

    public static Connection currentConnection() {
        Scope scope = CURRENT.get();
        return scope == null ? null : scope.connection;
    }

    /**
     * Runs the work after the current transaction commits, or at once when none is open.
     */
    public static void afterCommit(Runnable work) {
        Scope scope = CURRENT.get();
        if (scope == null) {
            work.run();
        } else {
            scope.afterCommit.add(work);
        }
    }

    static void end(Scope scope) {
        CURRENT.remove();
        try (Connection conn = scope.connection) {
            if (scope.rollback) {
                conn.rollback();
                return;
            }
            conn.commit();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        scope.afterCommit.forEach(Runnable::run);
    }
}
