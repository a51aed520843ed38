/*
 * Exercises the contract annex handler end to end: person sync into the contract init table,
 * import of attachment files from the integration directory, import from zip entries whose names
 * are checked against employee number and name, and a stop flag that ends the zip loop. The class
 * shares one database, so each test uses its own batch numbers (41/42, 51/52, 53, 54/55) to keep
 * its rows apart. Results are read back with the SQL helpers of HricTestBase.
 */
package kd.hrmp.hric.bussiness.annex;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.example.HricExample;

public class AnnexOpHandleForContractTest extends HricTestBase {

    /**
     * JUnit creates a new test object for each method, so each test gets its own handler.
     */
    private final AnnexOpHandleForContract handle = new AnnexOpHandleForContract();

    /**
     * syncBatch goes in as batchnumber and migrateBatch as migratebatchnumber, under annexinittype
     * contract.
     */
    private Map<String, Object> params(long syncBatch, long migrateBatch) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("annexinittype", "contract");
        paramMap.put("batchnumber", syncBatch);
        paramMap.put("migratebatchnumber", migrateBatch);
        paramMap.put("count", 2);
        return paramMap;
    }

    @Test
    public void contractSyncThenImportByIntegration() throws Exception {
        // The third argument is null. Completion is detected by polling the sync schedule, with
        // migrate batch 0 because no import has run yet.
        handle.handlePersonSync("contract", 41L, null);
        HricExample.waitFor(() -> handle.getPersonSyncSchedule(params(41L, 0L)) == 100);
        // After sync, contract C001 carries the employee number E001 in batch 41.
        assertEquals("E001", string("select fnumber from t_hric_contractinit where fcontractnumber = 'C001' and fbatchnumber = 41"));
        // Both synced rows still count as failed or waiting, because no file has been imported
        // yet.
        assertEquals(2, handle.getFailAndWaitTotal(41L));

        Files.createDirectories(workDir.resolve("isc/contract_scheme"));
        // Only C001 gets a file, four bytes long. C002 must therefore fail with "no file for
        // C002", and exactly one row of batch 42 stays failed or waiting.
        Files.write(workDir.resolve("isc/contract_scheme/C001.pdf"), new byte[]{1, 2, 3, 4});
        Map<String, Object> paramMap = params(41L, 42L);
        handle.handleAnnexImporotByDi(paramMap);
        HricExample.waitFor(() -> handle.getAnnexImportSchedule(paramMap) == 100);

        assertEquals("A", string("select finitstatus from t_hric_contractinit where fcontractnumber = 'C001'"));
        // The stored file id is the tenant path named after the contract number.
        assertEquals("/tenant/account/init/C001.pdf", string("select ffileid from t_hlcm_contract where fnumber = 'C001'"));
        // count returns the first column as an int; here that is the file size, which must equal
        // the 4 bytes written.
        assertEquals(4, count("select ffilesize from t_hlcm_contract where fnumber = 'C001'"));
        assertEquals("no file for C002", string("select ferrormsg from t_hric_contractinit where fcontractnumber = 'C002'"));
        assertEquals(1, handle.getFailAndWaitTotal(42L));
    }

    @Test
    public void zipImportChecksFileNames() throws Exception {
        // Two rows already in status C for sync batch 51, linked to contracts 201 and 202.
        DB.execute("insert into t_hric_contractinit (fid, fnumber, fname, fcontractnumber, fcontractid, fcontracttype, finitstatus, fbatchnumber)"
                + " values (601, 'E001', '张三', 'C001', 201, 'labor', 'C', 51), (602, 'E002', '李四', 'C002', 202, 'labor', 'C', 51)", null);
        String goodPath = "/tenant/account/init/C001_E001+张三.pdf";
        // The file is placed under hric.file.root/attachment at the same path the zip entry names,
        // so the import can read its three bytes.
        Path stored = workDir.resolve("files/attachment" + goodPath);
        Files.createDirectories(stored.getParent());
        Files.write(stored, new byte[]{9, 9, 9});
        Map<String, Object> paramMap = params(51L, 52L);
        // pkids names the two rows, and zipparammap lists entry paths written as contract number,
        // underscore, employee number, plus sign and name.
        paramMap.put("pkids", new HashSet<>(Arrays.asList(601L, 602L)));
        // The second entry carries a name other than the one on row 602, so that row must be
        // rejected.
        paramMap.put("zipparammap", Arrays.asList(goodPath, "/tenant/account/init/C002_E002+王五.pdf"));
        handle.handleAnnexImporotByZip(paramMap);
        // Waits for the finished count of migrate batch 52 to cover both rows, rather than for a
        // schedule.
        HricExample.waitFor(() -> handle.getCurFinishCount(52L) == 2);

        assertEquals("A", string("select finitstatus from t_hric_contractinit where fid = 601"));
        assertEquals(goodPath, string("select ffileid from t_hlcm_contract where fid = 201"));
        assertEquals(3, count("select ffilesize from t_hlcm_contract where fid = 201"));
        // A name mismatch leaves status B with a message naming the employee number.
        assertEquals("B", string("select finitstatus from t_hric_contractinit where fid = 602"));
        assertEquals("工号E002的合同附件文件名与工号+姓名不一致", string("select ferrormsg from t_hric_contractinit where fid = 602"));

        // A contract new to the store gets the same name check from its zip entry.
        Map<String, Object> contract = new HashMap<>();
        contract.put("number", "C009");
        contract.put("empnumber", "E009");
        contract.put("name", "赵六");
        // Called on the domain service with the contract map, migrate batch 53 and the entry list.
        // The entry's name differs from the contract's, so status B follows.
        ServiceFactory.getService(IContractAnnexDomainService.class).saveOrUpdate(Collections.singletonList(contract), 53L,
                Collections.singletonList("/tenant/account/init/C009_E009+王五.pdf"));
        assertEquals("B", string("select finitstatus from t_hric_contractinit where fcontractnumber = 'C009'"));
        assertEquals("工号E009的合同附件文件名与工号+姓名不一致", string("select ferrormsg from t_hric_contractinit where fcontractnumber = 'C009'"));
    }

    @Test
    public void stoppedZipRunEndsItsLoop() throws Exception {
        // One row in status C under sync batch 54, with no contract id.
        DB.execute("insert into t_hric_contractinit (fid, fnumber, fname, fcontractnumber, finitstatus, fbatchnumber)"
                + " values (611, 'E001', '张三', 'C011', 'C', 54)", null);
        // The stop flag is keyed by the annex type and lives in the static cache, so every handler
        // in the JVM sees it.
        HricCacheUtils.put("contract", "stop");
        handle.handleAnnexImporotByZip(params(54L, 55L));
        // The 300 ms give the zip run time to see the flag. Removing the flag afterwards lets
        // later tests in the JVM run unstopped.
        Thread.sleep(300);
        HricCacheUtils.remove("contract");
        // A loop still running after the stop would now pick the row up.
        Thread.sleep(500);
        // Batch 54 must still hold its one failed or waiting row after the 500 ms without the
        // flag.
        assertEquals(1, handle.getFailAndWaitTotal(54L));
    }
}
