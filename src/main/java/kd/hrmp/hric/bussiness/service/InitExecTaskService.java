/*
 * Declares execution task operations: retrying task lists, parsing a task's TaskInfo, finding the
 * latest task id by filters, loading tasks, discarding them and counting the current batch.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 执行任务服务：重试、终止与查询
 */
public interface InitExecTaskService {

    boolean retry(List<DynamicObject> taskDyList);

    boolean retry(List<DynamicObject> taskDyList, boolean updateRetryTimes);

    TaskInfo parseTaskInfo(DynamicObject execTask);

    Long getLastestTaskId(QFilter[] qFilters);

    DynamicObject[] queryExecTaskByIdList(List<Long> idList);

    DynamicObject[] queryExecTaskByIdList(QFilter qFilter);

    void discardExecTask(List<DynamicObject> preHandleList);

    Long getCurrentBatchTotalCount(Long execTaskId);
}
