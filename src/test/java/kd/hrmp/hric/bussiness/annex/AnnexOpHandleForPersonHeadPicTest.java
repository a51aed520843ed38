/*
 * Exercises the head-picture annex handler. It covers person sync into the head-picture init table
 * and import of picture files from the integration directory into the person's headsculpture
 * field. It also covers import from zip entries checked against employee number, name and an
 * existing person, and the stop flag that makes schedules report 100 and ends the zip loop. Each
 * test uses its own batch numbers because the class shares one database.
 */
package kd.hrmp.hric.bussiness.annex;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.example.HricExample;

public class AnnexOpHandleForPersonHeadPicTest extends HricTestBase {

    private final AnnexOpHandleForPersonHeadPic handle = new AnnexOpHandleForPersonHeadPic();

    private Map<String, Object> params(long syncBatch, long migrateBatch) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("annexinittype", "headpic");
        paramMap.put("batchnumber", syncBatch);
        paramMap.put("migratebatchnumber", migrateBatch);
        paramMap.put("count", 2);
        return paramMap;
    }

    /**
     * Starts the sync and polls until its schedule reaches 100, using migrate batch 0 because no
     * import exists yet.
     */
    private void syncPersons(long syncBatch) {
        handle.handlePersonSync("headpic", syncBatch, null);
        HricExample.waitFor(() -> handle.getPersonSyncSchedule(params(syncBatch, 0L)) == 100);
    }

    @Test
    public void personSyncThenImportByIntegration() throws Exception {
        syncPersons(11L);
        // Two persons are synced in status C, and both count as failed or waiting until a picture
        // arrives.
        assertEquals(2, count("select count(1) from t_hric_perheadpicinit where fbatchnumber = 11 and finitstatus = 'C'"));
        assertEquals(2, handle.getFailAndWaitTotal(11L));

        Files.createDirectories(workDir.resolve("isc/headpic_scheme"));
        // Only E001 gets a picture, so E002 must fail with "no file for E002".
        Files.write(workDir.resolve("isc/headpic_scheme/E001.jpg"), new byte[]{7, 7});
        Map<String, Object> paramMap = params(11L, 12L);
        handle.handleAnnexImporotByDi(paramMap);
        HricExample.waitFor(() -> handle.getAnnexImportSchedule(paramMap) == 100);

        String path = string("select ffilepath from t_hric_perheadpicinit where fnumber = 'E001'");
        assertEquals("/tenant/account/init/E001.jpg", path);
        // The path stored on the init row is also written to the person's headsculpture.
        assertEquals(path, string("select fheadsculpture from t_hrpi_person where fnumber = 'E001'"));
        assertEquals("no file for E002", string("select ferrormsg from t_hric_perheadpicinit where fnumber = 'E002'"));
        assertEquals(1, handle.getFailAndWaitTotal(12L));
        // The finished count is 2 with the failure included, while failed or waiting is 1.
        assertEquals(2, handle.getCurFinishCount(12L));
    }

    @Test
    public void zipImportChecksFileNamesAndPersons() {
        // Three status C rows in sync batch 21; E999 is a number that has no person record.
        DB.execute("insert into t_hric_perheadpicinit (fid, fnumber, fname, finitstatus, fbatchnumber) values"
                + " (501, 'E001', '张三', 'C', 21), (502, 'E002', '李四', 'C', 21), (503, 'E999', '无名', 'C', 21)", null);
        Map<String, Object> paramMap = params(21L, 22L);
        paramMap.put("pkids", new HashSet<>(Arrays.asList(501L, 502L, 503L)));
        // The entries are number_name matching row 501, number_name with a different name for 502,
        // and a bare number for 503.
        paramMap.put("zipparammap", Arrays.asList("/tenant/account/init/E001_张三.jpg", "/tenant/account/init/E002_王五.jpg",
                "/tenant/account/init/E999.jpg"));
        handle.handleAnnexImporotByZip(paramMap);
        HricExample.waitFor(() -> handle.getCurFinishCount(22L) == 3);

        // A matching name gives status A, and the entry path becomes the person's headsculpture.
        assertEquals("A", string("select finitstatus from t_hric_perheadpicinit where fid = 501"));
        assertEquals("/tenant/account/init/E001_张三.jpg", string("select fheadsculpture from t_hrpi_person where fnumber = 'E001'"));
        assertEquals("B", string("select finitstatus from t_hric_perheadpicinit where fid = 502"));
        assertEquals("工号E002的附件文件名与人员姓名不一致", string("select ferrormsg from t_hric_perheadpicinit where fid = 502"));
        // Row 503 fails on the missing person rather than on its name.
        assertEquals("person E999 not found", string("select ferrormsg from t_hric_perheadpicinit where fid = 503"));
    }

    @Test
    public void stoppedRunReportsDoneAndEndsTheZipLoop() throws Exception {
        DB.execute("insert into t_hric_perheadpicinit (fid, fnumber, fname, finitstatus, fbatchnumber) values (511, 'E001', '张三', 'C', 31)", null);
        // While the headpic stop flag is set, both schedules report 100 at once, so pollers stop
        // waiting, and the zip loop ends.
        HricCacheUtils.put("headpic", "stop");
        try {
            assertEquals(100, handle.getAnnexImportSchedule(params(31L, 32L)));
            assertEquals(100, handle.getPersonSyncSchedule(params(31L, 32L)));
            handle.handleAnnexImporotByZip(params(31L, 32L));
            Thread.sleep(300);
        } finally {
            // Removed in finally so that a failed assertion cannot leave every later head-picture
            // run in the JVM stopped.
            HricCacheUtils.remove("headpic");
        }
        // A loop still running after the stop would now pick the record up.
        Thread.sleep(500);
        // One row of batch 31 must still be failed or waiting after the flag is gone.
        assertEquals(1, handle.getFailAndWaitTotal(31L));
    }
}
