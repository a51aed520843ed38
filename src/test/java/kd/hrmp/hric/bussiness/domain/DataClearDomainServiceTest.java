/*
 * Tests data-clear schemes against the exec task table: clearing by age and by count with logs,
 * refusing a scheme with no strategy, removing the logs of entries dropped from a scheme, and
 * caching the strategy text. Rows are inserted with plain SQL and checked with the count and
 * string helpers. listagg(fid) lists the exec task ids left after a clear.
 */
package kd.hrmp.hric.bussiness.domain;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IDataClearDomainService;
import kd.hrmp.hric.common.exception.KDHricException;

public class DataClearDomainServiceTest extends HricTestBase {

    private final IDataClearDomainService dataClearDomainService = ServiceFactory.getService(IDataClearDomainService.class);

    /**
     * Scheme id gets one entry with id id + 1 that clears hric_exectask by taskstarttime, so
     * scheme 700's entry is 701.
     */
    private static void addScheme(long id, long strategyId) {
        DB.execute("insert into t_hric_dataclear (fid, fnumber, fstrategy) values (?, ?, ?)", new Object[]{id, "s" + id, strategyId});
        DB.execute("insert into t_hric_dataclearentry (fentryid, fid, fseq, fentityobject, fdatefield) values (?, ?, 1, 'hric_exectask', 'taskstarttime')",
                new Object[]{id + 1, id});
    }

    private static void addTasks() {
        // Deletes every exec task first, so each call starts from the same three rows whatever ran
        // before.
        DB.execute("delete from t_hric_exectask", null);
        // Tasks 1 and 2 start 40 and 35 days back, and task 3 starts now.
        DB.execute("insert into t_hric_exectask (fid, ftaskstarttime) values (1, dateadd(day, -40, current_timestamp)),"
                + " (2, dateadd(day, -35, current_timestamp)), (3, current_timestamp)", null);
    }

    @Test
    public void clearByDaysAndByCountWithLogs() {
        addScheme(700L, 401L);
        addScheme(710L, 402L);
        addTasks();
        // Strategy 401's text reads as clearing data older than 30 days, so tasks 1 and 2 go, task
        // 3 stays, and entry 701's log records 2 cleared.
        dataClearDomainService.clear(Collections.singletonList(700L));
        assertEquals("3", string("select listagg(fid) from t_hric_exectask"));
        assertEquals(2, count("select fclearcount from t_hric_dataclearlogentry where fdataclearentryid = 701"));
        addTasks();
        // Task 1 gets the latest start time, so strategy 402, which keeps only the newest record,
        // must keep task 1.
        DB.execute("update t_hric_exectask set ftaskstarttime = current_timestamp where fid = 1", null);
        dataClearDomainService.clear(Collections.singletonList(710L));
        assertEquals("1", string("select listagg(fid) from t_hric_exectask"));
        addTasks();
        // Scheme 710 now has two log headers, one from its own clear and one from clearAll.
        dataClearDomainService.clearAll();
        assertEquals(2, count("select count(1) from t_hric_dataclearlog where fdataclear = 710"));
    }

    @Test(expected = KDHricException.class)
    public void schemeWithoutStrategyIsRefused() {
        // Scheme 720 has no strategy and is disabled, so clear must refuse it with
        // KDHricException.
        DB.execute("insert into t_hric_dataclear (fid, fnumber, fenable) values (720, 's720', '0')", null);
        dataClearDomainService.clear(Collections.singletonList(720L));
    }

    @Test
    public void removedEntryLosesItsLogs() {
        addScheme(730L, 401L);
        // A second entry, 732, clears by taskendtime, so the clear below runs with entries 731 and
        // 732.
        DB.execute("insert into t_hric_dataclearentry (fentryid, fid, fseq, fentityobject, fdatefield) values (732, 730, 2, 'hric_exectask', 'taskendtime')", null);
        dataClearDomainService.clear(Collections.singletonList(730L));
        DynamicObject scheme = new HRBaseServiceHelper("hric_dataclear").queryOne("", 730L);
        // The entry is removed only from the loaded scheme and is not saved; deleteDataClearLog
        // goes by the entries this object still holds.
        scheme.getDynamicObjectCollection("entryentity").removeIf(it -> it.getLong("id") == 732L);
        dataClearDomainService.deleteDataClearLog(scheme);
        assertEquals(0, count("select count(1) from t_hric_dataclearlogentry where fdataclearentryid = 732"));
        // Entry 731 is still in the scheme, so its log entry stays.
        assertEquals(1, count("select count(1) from t_hric_dataclearlogentry where fdataclearentryid = 731"));
        scheme.getDynamicObjectCollection("entryentity").clear();
        dataClearDomainService.deleteDataClearLog(scheme);
        // With no entries left, the scheme's log headers are removed too.
        assertEquals(0, count("select count(1) from t_hric_dataclearlog where fdataclear = 730"));
    }

    @Test
    public void strategyTextIsCachedPerThread() {
        assertEquals("清理30天前的数据", dataClearDomainService.getDataClearStrategy(401L));
        DB.execute("update t_hric_dataclearstrategy set fdays = 7 where fid = 401", null);
        // The old text comes back even though the table changed, because the value is served from
        // the cache.
        assertEquals("清理30天前的数据", dataClearDomainService.getDataClearStrategy(401L));
        // Clearing the cache makes the next read load fdays 7.
        dataClearDomainService.clearStrategyCache();
        assertEquals("清理7天前的数据", dataClearDomainService.getDataClearStrategy(401L));
        assertEquals("保留最近1条数据", dataClearDomainService.getDataClearStrategy(402L));
        assertEquals("每天 02:00 执行", dataClearDomainService.getSchTxtDesc());
    }
}
