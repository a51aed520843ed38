/*
 * Tests the execution-task service against the t_hric_exectask table. With the page size forced to
 * 1, a CHECK run over mid-table rows produces one task returned for the batch and one child task
 * per row, linked to it through fpid. The tests then check counting, retry, discard and the stored
 * return message on those tasks. Each test uses its own batch number, 8001 to 8006, so rows from
 * different tests stay apart. Tasks are located by SQL on fid and then loaded through the service,
 * so the assertions see the service's own view of each row.
 */
package kd.hrmp.hric.bussiness.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.example.HricExample;

public class InitExecTaskTest extends HricTestBase {

    private final InitExecTaskServiceImpl execTaskService = new InitExecTaskServiceImpl();

    /**
     * Returns the fid of the task that getInitExecTaskByTaskId gives for a batch number; the tests
     * use it as the parent that child tasks point to through fpid.
     */
    private static long rootOf(long taskId) {
        return InitExecTaskServiceHelper.getInitExecTaskByTaskId(taskId).getLong("id");
    }

    /**
     * Selects task ids with a raw WHERE clause whose ? marks are bound to params in order, then
     * loads the rows through queryExecTaskByIdList to get DynamicObjects. The clause is
     * concatenated into the SQL, so only fixed test strings are passed here.
     */
    private static List<DynamicObject> tasks(String where, Object... params) {
        List<Long> ids = DB.query("select fid from t_hric_exectask where " + where, params, rs -> {
            List<Long> list = new java.util.ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
        return Arrays.asList(new InitExecTaskServiceImpl().queryExecTaskByIdList(ids));
    }

    private static void splitIntoPagesOfOne(long taskId, String... numbers) {
        // Merging on fnumber sets hric_exectask_pagesize to 1, and running it again updates the
        // row rather than adding a duplicate. With one row per page, n numbers should give n child
        // tasks; for example, V1 and V2 give 2.
        DB.execute("merge into t_hric_baseconfig key (fnumber) values (1, 'hric_exectask_pagesize', '1')", null);
        for (String number : numbers) {
            HricExample.addMidRow(taskId, number, number);
        }
        // CHECK runs only after every row has been added, so all the given numbers fall into the
        // split.
        HricExample.runOperate(taskId, OperateEnum.CHECK, "A");
    }

    @Test
    public void checkTaskIsSplitIntoSubTasksAndCounted() {
        splitIntoPagesOfOne(8001L, "V1", "V2");
        long rootId = rootOf(8001L);
        List<DynamicObject> subTasks = tasks("fpid = ?", rootId);
        assertEquals(2, subTasks.size());
        // Both child tasks count toward the parent's finish count, and passing either child's id
        // to getCurrentBatchTotalCount reports the whole batch of 2.
        assertEquals(Long.valueOf(2L), InitExecTaskServiceHelper.getFinishCountByPid(rootId));
        assertEquals(Long.valueOf(2L), execTaskService.getCurrentBatchTotalCount(subTasks.get(0).getLong("id")));
        // Filtering by batch number, getLastestTaskId returns the parent, not one of its children.
        assertEquals(Long.valueOf(rootId), execTaskService.getLastestTaskId(new QFilter("batchnumber", "=", 8001L).toArray()));
        // Id 0 matches no task and gives null, not 0.
        assertNull(execTaskService.getCurrentBatchTotalCount(0L));
    }

    @Test
    public void noRowsMakesNoTask() {
        // Batch 8002 has no mid-table rows, so runOperate returns false and writes no task row.
        assertFalse(HricExample.runOperate(8002L, OperateEnum.CHECK, "A"));
        assertEquals(0, count("select count(1) from t_hric_exectask where fbatchnumber = 8002"));
    }

    @Test
    public void retryResendsFailedSubTaskAndCountsRetries() {
        splitIntoPagesOfOne(8003L, "W1");
        // The child task is set to G and its mid-table row back to A, so retry starts from a known
        // state rather than from whatever CHECK left behind.
        DB.execute("update t_hric_exectask set ftaskstatus = 'G' where fbatchnumber = 8003 and fpid <> 0", null);
        DB.execute("update t_hric_userinitmidtable set finitstatus = 'A' where fhrictaskid = 8003", null);
        assertTrue(execTaskService.retry(tasks("fbatchnumber = 8003 and fpid <> 0")));
        DynamicObject subTask = tasks("fbatchnumber = 8003 and fpid <> 0").get(0);
        // After retry the child task is back in C with one retry counted, and the row ends in E.
        assertEquals("C", subTask.getString("taskstatus"));
        assertEquals(1, subTask.getInt("retrytime"));
        assertEquals("E", string("select finitstatus from t_hric_userinitmidtable where fhrictaskid = 8003"));
        // An empty list retries nothing and returns false.
        assertFalse(execTaskService.retry(Collections.emptyList()));
    }

    @Test
    public void retryOfUnsplitTotalTaskRegeneratesSubTasks() {
        splitIntoPagesOfOne(8004L, "X1", "X2");
        long rootId = rootOf(8004L);
        // Deleting the children and setting the parent to G leaves a parent with no subtasks,
        // which is the case where retry has to build them again.
        DB.execute("delete from t_hric_exectask where fpid = ?", new Object[]{rootId});
        DB.execute("update t_hric_exectask set ftaskstatus = 'G' where fid = ?", new Object[]{rootId});
        DB.execute("update t_hric_userinitmidtable set finitstatus = 'A' where fhrictaskid = 8004", null);
        execTaskService.retry(tasks("fid = ?", rootId));
        // The test polls until the parent reaches C, because the regenerated subtasks are not all
        // in place when retry returns.
        HricExample.waitFor(() -> "C".equals(InitExecTaskServiceHelper.getExecTaskById(rootId).getString("taskstatus")));
        assertEquals(2, tasks("fpid = ?", rootId).size());
        assertEquals(1, InitExecTaskServiceHelper.getExecTaskById(rootId).getInt("retrytime"));
    }

    @Test
    public void discardMarksTaskDiscarded() {
        splitIntoPagesOfOne(8005L, "Y1");
        DB.execute("update t_hric_exectask set ftaskstatus = 'A' where fbatchnumber = 8005", null);
        execTaskService.discardExecTask(tasks("fbatchnumber = 8005 and fpid <> 0"));
        // Only the discarded child moves to H; the task with fpid 0 reads C afterwards.
        assertEquals("H", tasks("fbatchnumber = 8005 and fpid <> 0").get(0).getString("taskstatus"));
        assertEquals("C", tasks("fbatchnumber = 8005 and fpid = 0").get(0).getString("taskstatus"));
    }

    @Test
    public void returnMessageIsStoredOnTask() {
        splitIntoPagesOfOne(8006L, "Z1");
        long rootId = rootOf(8006L);
        // saveRtnMsg returns the batch number, 8006, rather than the task id. It stores the JSON
        // in fresult_tag and sets the task to B.
        assertEquals(Long.valueOf(8006L), InitExecTaskServiceHelper.saveRtnMsg(rootId, "{\"body\":1}"));
        assertEquals("B", string("select ftaskstatus from t_hric_exectask where fid = ?", rootId));
        assertEquals("{\"body\":1}", string("select fresult_tag from t_hric_exectask where fid = ?", rootId));
    }
}
