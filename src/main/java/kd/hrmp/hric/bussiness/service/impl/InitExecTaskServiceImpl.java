/*
 * Retries, discards and inspects hric_exectask records, where pid 0 marks a total task and a
 * positive pid points to its total task. retry resolves the total task and takes one of three
 * paths: regenerate subtasks for an unsplit CHECK or SYNC total task, run INITCHECK validation
 * directly, or reset each task and publish an InitInParam message to the queue named by the
 * entity's write service. discardExecTask publishes InitOutParam messages flagged discardTask to
 * the callback queue. The updateRetryTimes field is written by each retry call and read later by
 * the predicates and the save step, so an instance holds per-call state.
 */
package kd.hrmp.hric.bussiness.service.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskService;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.bussiness.service.MicConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.service.task.exec.AutoGenerateExecTask;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.PredicateContainer;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.bean.WriteServiceInfo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

public class InitExecTaskServiceImpl implements InitExecTaskService {

    private static Log LOG = LogFactory.getLog(InitExecTaskServiceImpl.class);

    /**
     * 分页任务
     */
    private static final Set<String> PAGE_TASK_SET = ImmutableSet.of(OperateEnum.CHECK.getOperateType(), OperateEnum.SYNC.getOperateType());

    /**
     * INITCHECK total tasks are validated through InitValidateServiceHelper instead of being
     * republished as messages.
     */
    private static final String INIT_CHECK_TASK = OperateEnum.INITCHECK.getOperateType();

    private static final HRBaseServiceHelper execTaskHelper = new HRBaseServiceHelper("hric_exectask");

    /**
     * When false, the subtask-regeneration path is skipped and doStartTask publishes messages
     * without saving the reset rows.
     */
    private boolean updateRetryTimes = true;

    @Override
    public boolean retry(List<DynamicObject> taskDyList) {
        // The single-argument form always updates retry counters.
        return retry(taskDyList, Boolean.TRUE);
    }

    @Override
    public boolean retry(List<DynamicObject> taskDyList, boolean updateRetryTimes) {
        this.updateRetryTimes = updateRetryTimes;
        // A null or empty list returns false without any change; every other path returns true.
        if (CollectionUtils.isEmpty(taskDyList)) {
            return false;
        }
        //查询总任务
        DynamicObject parentTask = findTotalTask(taskDyList);

        //分片任务重试的特殊处理
        boolean retryParentTask = tryParentTaskRetryForDistributeTask(parentTask, taskDyList);
        if (retryParentTask) {
            return true;
        }

        TaskInfo taskInfo = parseTaskInfo(parentTask);
        String operateType = parentTask.getString("operatetype");
        if (InitExecTaskServiceImpl.INIT_CHECK_TASK.equals(operateType)) {
            // Validation runs with the total task's batch number and the full task list passed in.
            InitValidateServiceHelper.executeExecTask(parentTask.getLong("batchnumber"), taskInfo, taskDyList);
            return true;
        }

        doStartTask(taskDyList, taskInfo, parentTask);
        return true;
    }

    private boolean tryParentTaskRetryForDistributeTask(DynamicObject parentTask, List<DynamicObject> taskDyList) {
        // All five conditions must hold for the total task: retry counting is on, its pid is 0,
        // its type is CHECK or SYNC, exactly one task was passed, and no subtask exists for it
        // yet.
        PredicateContainer<DynamicObject> predicateContainer = PredicateContainer.getInstance();
        predicateContainer.append(task -> updateRetryTimes);
        predicateContainer.append(task -> task.getLong("pid") == 0);
        predicateContainer.append(task -> PAGE_TASK_SET.contains(task.getString("operatetype")));
        predicateContainer.append(task -> Objects.nonNull(taskDyList) && taskDyList.size() == 1);
        predicateContainer.append(task -> !InitExecTaskServiceHelper.isExistSubExecTask(parentTask.getLong("id")));

        if (predicateContainer.allMatch(parentTask)) {
            // The total task is reloaded by id, and that fresh object is both submitted for
            // subtask generation and saved.
            DynamicObject pTask = InitExecTaskServiceHelper.getExecTaskById(parentTask.getLong("id"));
            ThreadPoolFactory.getDistributeTaskExecutor().submit(new AutoGenerateExecTask(pTask));

            // This is the same reset as in doStartTask: status "A", result cleared, retrytime
            // increased (for example 2 to 3), and lastretrytime set to now.
            long retryTimes = pTask.getLong("retrytime");
            pTask.set("taskstatus", "A");
            HricDynamicObjectUtils.clearBigText(pTask, "result");
            pTask.set("retrytime", ++retryTimes);
            pTask.set("lastretrytime", new Date());

            InitExecTaskServiceHelper.save(pTask);

            return true;
        }

        return false;
    }

    /**
     * 解析任务信息
     */
    @Override
    public TaskInfo parseTaskInfo(DynamicObject execTask) {
        TaskInfo taskInfo;
        try {
            // The taskinfo JSON becomes a TaskInfo, and a parse IOException is rethrown as
            // KDHricException with its message.
            taskInfo = JSONUtils.cast(execTask.getString("taskinfo"), TaskInfo.class);
        } catch (IOException e) {
            throw new KDHricException(e.getMessage());
        }

        return taskInfo;
    }


    /**
     * 查询总任务， 若查询出的任务就是总任务则返回
     * 若是子任务，则通过pid再次查询出总任务返回
     */
    private DynamicObject findTotalTask(List<DynamicObject> taskDyList) {
        // The first task with pid 0 is returned; only when none exists is the total task looked
        // up, using the pid of the first task alone.
        for (DynamicObject task : taskDyList) {
            if (task.getLong("pid") == 0L) {
                return task;
            }
        }

        Long pid = taskDyList.get(0).getLong("pid");
        QFilter qFilter = new QFilter("id", "=", pid);
        DynamicObject[] pTasks = queryExecTaskByIdList(qFilter);
        // If no row has that pid, an empty DynamicObject is returned.
        if (HRArrayUtils.isEmpty(pTasks)) {
            return new DynamicObject();
        }

        return pTasks[0];
    }

    /**
     * 修改为开始状态，发送MQ重新处理任务
     */
    private void doStartTask(List<DynamicObject> taskList, TaskInfo taskInfo, DynamicObject totalTask) {
        // Queue region, queue name and handler class come from the entity's write service, and one
        // publisher serves all messages until it is closed in finally.
        WriteServiceInfo writeServiceInfo = MicConfigServiceHelper.getWriteServiceInfo(taskInfo.getEntityNumber());
        MessagePublisher pub = MQFactory.get().createSimplePublisher(
                writeServiceInfo.getRegion(),
                writeServiceInfo.getQueueName());

        // All publishes and the batch save run in one required transaction; any exception marks it
        // for rollback, is logged and becomes a generic KDHricException.
        TXHandle required = TX.required();

        try {
            OperateEnum operate = OperateEnum.getOperateEnumByOperateType(totalTask.getString("operatetype"));
            List<DynamicObject> retryList = Lists.newArrayList();
            //校验、同步的总任务不重新发送，其余任务修改状态、重试次数并发送消息
            for (int i = 0; i < taskList.size(); i++) {
                DynamicObject task = taskList.get(i);

                long pid = task.getLong("pid");
                // CHECK and SYNC total tasks are not reset, counted or sent, because their work is
                // carried by their subtasks in the list.
                if (pid == 0L && (OperateEnum.CHECK == operate || OperateEnum.SYNC == operate)) {
                    continue;
                }


                long retryTimes = task.getLong("retrytime");
                //重置任务状态，增加任务重试次数
                task.set("taskstatus", "A");
                HricDynamicObjectUtils.clearBigText(task, "result");
                task.set("retrytime", ++retryTimes);
                task.set("lastretrytime", new Date());
                // Reset tasks are gathered for one batch save after the loop.
                retryList.add(task);

                long id = task.getLong("id");
                InitInParam initInParam = new InitInParam();
                initInParam.setExecTaskId(id);
                //初始化任务中方法所需参数字段
                initInParam.setEntityNumber(taskInfo.getEntityNumber());
                initInParam.setBatchNumber(totalTask.getLong("batchnumber"));
                initInParam.setMethod(operate.getMethod());
                initInParam.setHandleClassName(writeServiceInfo.getHandleClassName());

                // 设置是否选中
                initInParam.setOther(Maps.newHashMap());
                if (operate == OperateEnum.ROLLBACK) {
                    String midTableIds = totalTask.getString("midtableids");
                    if (HRStringUtils.isNotEmpty(midTableIds)) {
                        Map<String, Object> otherMap = new HashMap<>();
                        otherMap.put("isSelected", true);
                        initInParam.setOther(otherMap);
                    }
                }
                // The puts below go into whichever map was set above, so they must follow the
                // ROLLBACK replacement or they would be lost.
                initInParam.getOther().put("hric$subTaskInitBatchMap", taskInfo.getTaskMapping());

                //增加是否跳过业务校验标识
                initInParam.getOther().put("common$skip.biz.validate", BaseConfigServiceHelper.isSkipBizValidate());
                // Each message carries the serialized InitInParam and is published through the
                // hric app's database route inside the current transaction.
                pub.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initInParam));
            }

            //统一保存重试状态，时间等信息
            if (updateRetryTimes) {
                execTaskHelper.save(retryList.toArray(new DynamicObject[0]));
            }

        } catch (Exception ex) {
            required.markRollback();
            LOG.error(ex);
            throw new KDHricException(ResManager.loadKDString("保存任务信息异常，请稍后重试", "InitExecTaskServiceImpl_0", "hrmp-hric-business"));
        }finally {
            required.close();
            pub.close();
        }
    }

    @Override
    public Long getLastestTaskId(QFilter[] qFilters) {

        // The newest matching task by descending id is taken; none found gives null.
        DynamicObject execTask = execTaskHelper.queryOne("id, pid", qFilters, "id desc");
        if (Objects.isNull(execTask)) {
            return null;
        }
        long pid = execTask.getLong("pid");
        long id = execTask.getLong("id");

        //pid大于0说明为子任务，返回总任务id
        if(pid > 0){
            return pid;
        }

        return id;
    }

    @Override
    public DynamicObject[] queryExecTaskByIdList(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return queryExecTaskByIdList(idFilter);
    }

    @Override
    public DynamicObject[] queryExecTaskByIdList(QFilter qFilter) {
        // These are the fields the retry paths read, including pid, operatetype, taskinfo and
        // midtableids.
        return execTaskHelper.query("id, batchnumber, taskstatus, taskinfo, operatetype, pid, retrytime, lastretrytime, midtableids, result, result_tag", qFilter.toArray());
    }

    @Override
    public void discardExecTask(List<DynamicObject> preHandleList) {
        // Discard messages go to the fixed hrmp region and hric_init_callback_queue, not to the
        // entity's write-service queue.
        MessagePublisher pub = MQFactory.get()
                .createSimplePublisher("hrmp", "hric_init_callback_queue");
        TXHandle txHandle = TX.required();
        try {
            for (DynamicObject preHandle : preHandleList) {
                InitOutParam initOutParam = new InitOutParam();
                initOutParam.setExecTaskId(preHandle.getLong("id"));
                initOutParam.setBatchNumber(preHandle.getLong("batchnumber"));
                // The discardTask flag is sent as the string "true" along with the task id and
                // batch number.
                initOutParam.addExtendInfo("discardTask", Boolean.TRUE.toString());
                pub.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initOutParam));
            }
        } catch (Exception ex) {
            LOG.error(ex);
            // On any failure the whole batch of publishes is rolled back and a single "终止失败"
            // exception is thrown.
            txHandle.markRollback();
            throw new KDHricException(ResManager.loadKDString("终止失败", "InitExecTaskServiceImpl_1", "hrmp-hric-business"));
        }finally {
            txHandle.close();
            pub.close();
        }
    }

    @Override
    public Long getCurrentBatchTotalCount(Long execTaskId) {
        // Null or 0 returns null without a query.
        if(execTaskId == null || execTaskId == 0){
            return null;
        }

        // The id is first resolved to its total task, whose count field is returned; a missing
        // task gives null.
        Long id = getParentExecTaskId(execTaskId);
        if(Objects.nonNull(id)){
            return getCountByExecTaskId(id);
        }

        return null;
    }

    private Long getCountByExecTaskId(Long execTaskId) {
        DynamicObject dy = execTaskHelper.queryOne("count", new QFilter("id", "=", execTaskId).toArray());
        return Optional.ofNullable(dy).map(it -> it.getLong("count")).orElseGet(() -> null);
    }

    private Long getParentExecTaskId(Long execTaskId) {
        DynamicObject dy = execTaskHelper.queryOne("pid", new QFilter("id", "=", execTaskId).toArray());
        Long pid = Optional.ofNullable(dy).map(it -> it.getLong("pid")).orElseGet(() -> null);
        if(Objects.isNull(pid)){
            return null;
        }

        // A task with pid 0 is its own total task, so id 42 with pid 0 gives 42, while id 50 with
        // pid 42 gives 42.
        return pid == 0 ? execTaskId : pid;
    }
}
