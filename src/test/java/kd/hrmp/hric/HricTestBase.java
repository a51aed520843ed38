package kd.hrmp.hric;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;

import kd.bos.db.DB;
import kd.hrmp.hric.example.HricExample;

/**
 * Fresh schema and example data for each test class, set up as the example program does it.
 */
public abstract class HricTestBase {

    protected static Path workDir;

    @BeforeClass
    public static void setUpDatabase() throws Exception {
        workDir = Files.createTempDirectory("hric-test");
        HricExample.setUp(workDir);
    }

    protected static int count(String sql, Object... params) {
        return DB.query(sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    protected static String string(String sql, Object... params) {
        return DB.query(sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }
}
