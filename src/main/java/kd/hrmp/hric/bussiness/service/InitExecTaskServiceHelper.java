/*
 * Reads and updates execution-task records of the hric_exectask entity, which form a tree through
 * pid (0 marks a root) and are tied to a task by batchnumber. Finishing a child marks it completed
 * or discarded. tryFinishParentTask then looks for siblings still in status D, A or G and, if
 * there are none, finishes the parent as well. The result is an ExecTaskCacheHandle carrying
 * either the child count or a root flag, plus the batch number. Raw SQL on the hmp route sums
 * finished counts under a parent and finds an id range, and checked exceptions raised while
 * reading result sets are rethrown unchecked.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.back.AbstractCallbackHandle;
import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

public class InitExecTaskServiceHelper {

    /**
     * Shared helper for the same entity; several methods build their own local instance instead.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");

    private static Log LOG = LogFactory.getLog(AbstractCallbackHandle.class);

    /**
     * Adds up fcount of all children of one parent whose status is C (success) or H (discarded),
     * per the status comment below.
     */
    private static final String QUERY_FINISH_COUNT_SQL = "select sum(fcount) total_count" +
            " from t_hric_exectask where fpid = ? and ftaskstatus in (?, ?)";

    /**
     * Table name and where clause are inserted by String.format as plain text, with no bound
     * parameters.
     */
    private static final String QUERY_EXECTASK_MIN_MAX_SQL = "select min(fid) min_id, max(fid) max_id" +
            " from %s where %s";

    private static final String EXEC_TASK_FIELDS = "number,taskstatus,operatetype,taskinfo,batchnumber,count,pid,taskstarttime,taskendtime,lastretrytime,midtableids";


    public static DynamicObject getExecTaskById(Long id){
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", id));
    }

    public static DynamicObject getExecTaskById(String selectProperties, Long id) {
        return serviceHelper.queryOne(selectProperties, id);
    }

    public static boolean isExistSubExecTask(Long pid){
        return serviceHelper.isExists(new QFilter("pid", "=", pid));
    }

    /**
     * Loads only the columns the later steps read, including result so its big text can be
     * cleared.
     */
    public static ExecTaskCacheHandle finishTaskStatus(Long execTaskId,boolean discard) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        DynamicObject dynamicObject = serviceHelper.queryOne("id, taskstatus, count, batchnumber, pid, taskendtime, result, result_tag", new QFilter("id", "=", execTaskId).toArray());
        // Must run before taskstatus is overwritten, because it checks whether the previous status
        // was G.
        clearErrorMsg(discard,dynamicObject);
        // 废弃为H，成功为C
        String taskFinishStatus = discard ? "H" : "C";
        dynamicObject.set("taskstatus", taskFinishStatus);
        dynamicObject.set("taskendtime", new Date());
        serviceHelper.saveOne(dynamicObject);
        //根任务（pid为0）完成时，不返回子任务数量
        if (dynamicObject.getLong("pid") == 0L) {
            // A root has no parent to report a count to, so the count is null and the root flag is
            // TRUE.
            return new ExecTaskCacheHandle(null, Boolean.TRUE, dynamicObject.getLong("batchnumber"));
        }
        return new ExecTaskCacheHandle(dynamicObject.getLong("count"), Boolean.FALSE, dynamicObject.getLong("batchnumber"));
    }

    /**
     * 清除错误消息
     */
    private static void clearErrorMsg(boolean discard,DynamicObject dynamicObject){
        //非废弃且原状态为执行失败（G）时，清除原错误信息
        if (!discard && HRStringUtils.equals(dynamicObject.getString("taskstatus"),"G")){
            HricDynamicObjectUtils.clearBigText(dynamicObject,"result");
        }
    }

    public static ExecTaskCacheHandle finishTaskStatus(Long execTaskId) {
        return finishTaskStatus(execTaskId,false);
    }


    /**
     * execTask must already hold pid and batchnumber; a null or zero pid is treated as a root and
     * nothing is finished.
     */
    public static ExecTaskCacheHandle tryFinishParentTask(Long execTaskId, DynamicObject execTask){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        Long pid = execTask.getLong("pid");
        if (Objects.isNull(pid) || pid.equals(0L)) {
            return new ExecTaskCacheHandle(null, Boolean.TRUE, execTask.getLong("batchnumber"));
        }
        // 判断子执行任务是否全部结束
        QFilter pidQFilter =  new QFilter("pid", "=", pid);
        QFilter statusQFilter = new QFilter("taskstatus","in",Lists.newArrayList("D",
                "A", "G"));

        // Leaves out the calling task itself so its own stored status cannot keep the parent open.
        QFilter idQFilter =  new QFilter("id", "<>", execTaskId);

        boolean existProcessing = serviceHelper.isExists(pidQFilter.and(statusQFilter).and(idQFilter).toArray());

        LOG.info("tryFinishParentTask,existProcessing:{}, execTaskId:{}",existProcessing,execTaskId);
        if(!existProcessing){
            // Finishes the parent as completed, never discarded; if that parent is a root, the
            // returned handle carries the root flag.
            return finishTaskStatus(pid);
        }

        // An empty handle signals that siblings are still running and the parent stays open.
        return new ExecTaskCacheHandle();
    }

    public static Long saveRtnMsg(Long execTaskId,Object body){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        DynamicObject rtnExecTask = serviceHelper.queryOne("taskstatus, result_tag, batchnumber", new QFilter("id", "=", execTaskId));
        rtnExecTask.set("result_tag", body);
        rtnExecTask.set("taskstatus","B" );
        serviceHelper.save(new DynamicObject[]{rtnExecTask});
        return rtnExecTask.getLong("batchnumber");
    }

    public static void save(DynamicObject pTask) {
        serviceHelper.save(new DynamicObject[]{pTask});
    }

    public static Long getFinishCountByPid(Long pid) {
        // Example: children with fcount 10 (C), 5 (H) and 7 (D) give 15; with no matching rows SUM
        // yields NULL, which getLong reads as 0.
        return HRDBUtil.query(DBRoute.of("hmp"), QUERY_FINISH_COUNT_SQL, new Object[]{pid,
                "C", "H"},
                rs -> {
                    try {
                        if (rs.next()) {
                            return rs.getLong("total_count");
                        }
                        // Only reached when the query returns no row at all.
                        return 0L;
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                });
    }

    public static Map<String, Long> getStartExecTaskId(String entityNumber, String filter) {
        return HRDBUtil.query(DBRoute.of("hmp"), String.format(QUERY_EXECTASK_MIN_MAX_SQL, entityNumber, filter), new Object[]{}
                , rs -> {
                    try {
                        Map<String, Long> resultMap = Maps.newHashMap();
                        // When no row matches, MIN and MAX are NULL and getLong stores 0 for both
                        // ids; the map stays empty only if no row comes back.
                        if (rs.next()) {
                           resultMap.put("startId", rs.getLong("min_id"));
                           resultMap.put("endId", rs.getLong("max_id"));
                        }
                        return resultMap;
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                });
    }

    public static DynamicObject getInitExecTaskByTaskId(Long taskId) {
        QFilter qFilter = new QFilter("batchnumber", "=", taskId);
        qFilter.and(new QFilter("pid", "=", 0L));
        // Several roots may share a batch number; sorting by taskstarttime descending picks the
        // most recently started one.
        return serviceHelper.queryOne(EXEC_TASK_FIELDS, qFilter.toArray(), "taskstarttime desc");
    }

    // 在不声明受检异常的回调中原样抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged, and the
        // RuntimeException return type lets callers write throw sneakyThrow(e) inside the lambdas.
        throw (T) thrown;
    }

}
