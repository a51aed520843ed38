/*
 * Parses the execution task once in the constructor into the operate, intermediate table, filter
 * and id range that subclasses read. handle then queues cache handles for finishing the task and
 * its parent, which callers collect through getExecTaskCacheHandleList.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 回调处理抽象类：先按行回写失败信息与业务 id，再由子类处理，最后结束执行任务并尝试结束总任务。
 * 终止消息（discardTask）只将任务置为废弃。
 */
public abstract class AbstractCallbackHandle implements ICallbackHandle {

    protected InitOutParam outParam;

    protected DynamicObject execTask;

    protected OperateEnum operate;

    protected String midTableNumber;

    /**
     * 任务的中间表过滤条件
     */
    protected QFilter qFilter;

    protected Long startId;

    protected Long endId;

    /**
     * 业务服务调用成功且不是终止消息
     */
    protected boolean success;

    /**
     * When true, handle does not finish the execution task or its parent, leaving that to the
     * caller.
     */
    private final boolean doHandleOnly;

    private final boolean discard;

    private final List<ExecTaskCacheHandle> execTaskCacheHandleList = new ArrayList<>();

    public AbstractCallbackHandle(InitOutParam outParam, DynamicObject execTask) {
        this(outParam, execTask, false);
    }

    public AbstractCallbackHandle(InitOutParam outParam, DynamicObject execTask, boolean doHandleOnly) {
        this.outParam = outParam;
        this.execTask = execTask;
        this.doHandleOnly = doHandleOnly;
        // String.valueOf turns a missing discardTask key into "null", which parses as false.
        this.discard = Boolean.parseBoolean(String.valueOf(outParam.getExtendMap().get("discardTask")));
        // operatetype selects the fail status used in handleRowResult.
        this.operate = OperateEnum.getOperateEnumByOperateType(execTask.getString("operatetype"));
        TaskInfo taskInfo = new InitExecTaskServiceImpl().parseTaskInfo(execTask);
        this.midTableNumber = taskInfo.getMidTableNumber();
        this.qFilter = QFilter.fromSerializedString(taskInfo.getQfilter());
        this.startId = taskInfo.getStartId();
        this.endId = taskInfo.getEndId();
        // A discarded task is never treated as successful, even when the call itself reported
        // success.
        this.success = outParam.isSuccess() && !discard;
    }

    @Override
    public boolean handle() {
        boolean result = true;
        // A discard skips the row updates and doHandle, so result stays true and the task is only
        // finished with discard set.
        if (!discard) {
            handleRowResult();
            result = doHandle();
        }
        if (!doHandleOnly) {
            // Finishing this task is queued before trying its parent; both calls return cache
            // handles kept for the caller.
            execTaskCacheHandleList.add(InitExecTaskServiceHelper.finishTaskStatus(execTask.getLong("id"), discard));
            execTaskCacheHandleList.add(InitExecTaskServiceHelper.tryFinishParentTask(execTask.getLong("id"), execTask));
        }
        return result;
    }

    /**
     * Rows with an error message get the operate's fail status and the message; rows with a saved
     * business id keep it in hricbizid.
     */
    private void handleRowResult() {
        Map<Long, String> errorMsgMap = outParam.getErrorMsgMap();
        Map<Long, String> successMsgMap = outParam.getSuccessMsgMap();
        // With no per-row messages nothing is written, so no query is run.
        if (errorMsgMap.isEmpty() && successMsgMap.isEmpty()) {
            return;
        }
        List<Long> idList = new ArrayList<>(errorMsgMap.keySet());
        idList.addAll(successMsgMap.keySet());
        HRBaseServiceHelper midHelper = new HRBaseServiceHelper(midTableNumber);
        DynamicObject[] rows = midHelper.query("initstatus, initerrormsg, hricbizid", new QFilter("id", "in", idList).toArray());
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            // An id present in both maps is handled as an error, because the error branch is
            // checked first.
            if (errorMsgMap.containsKey(id)) {
                row.set("initstatus", operate.getFailStatus());
                row.set("initerrormsg", errorMsgMap.get(id));
            } else if (HRStringUtils.isNotEmpty(successMsgMap.get(id))) {
                row.set("hricbizid", successMsgMap.get(id));
            }
        }
        midHelper.save(rows);
    }

    /**
     * Subclass work that runs after the row results are written; its return value becomes handle's
     * result when the task is not discarded.
     */
    public abstract boolean doHandle();

    @Override
    public List<ExecTaskCacheHandle> getExecTaskCacheHandleList() {
        return execTaskCacheHandleList;
    }
}
