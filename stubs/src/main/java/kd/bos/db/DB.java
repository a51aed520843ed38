/*
 * Stand-in for the host platform's database access: one embedded H2 database, URL from the system
 * property hric.db.url. Inside a TX the thread's transaction connection is used, otherwise a
 * short auto-commit connection.
 */
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;

public class DB {

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("hric.db.url", "jdbc:h2:mem:hric;DB_CLOSE_DELAY=-1"), "sa", "");
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int execute(String sql, Object[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Runs a ;-separated SQL script from the class path, e.g. the schema files.
     */
    public static void runScript(String resource) {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalArgumentException("script not found: " + resource);
        }
        String script = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .filter(line -> !line.trim().startsWith("--")).collect(Collectors.joining("\n"));
        withConnection(conn -> {
            try (Statement st = conn.createStatement()) {
                for (String sql : script.split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
            return null;
        });
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }

    public interface ConnectionWork<T> {
        T run(Connection conn) throws Exception;
    }

    public static <T> T withConnection(ConnectionWork<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
