/*
 * Sends pending mid-table rows on for processing: from the handle's count and filter it builds one
 * total task spanning the id range of the matching rows, then either validates it at once or
 * starts it. For check and sync the started task is also handed to the distribute pool to be split
 * into sub tasks.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.bussiness.service.task.exec.AutoGenerateExecTask;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 待处理数据交由业务服务处理：生成总任务并发送，校验、同步的总任务再分片生成子任务
 */
public class ChangeProcessingStatusHandle extends AbstractInitHandle {

    public ChangeProcessingStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    @Override
    protected String getOperateType() {
        return getHandleInfo().getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return getOperateType();
    }

    /**
     * No matching rows: no task is made and handle() returns false.
     */
    @Override
    protected void doHandle() {
        if (getCount() == 0) {
            handleSuccess = false;
            return;
        }
        // The entity's alias is the table name getStartExecTaskId needs, alongside the filter
        // rendered as SQL.
        String table = EntityMetadataCache.getDataEntityType(getMidTableNumber()).getAlias();
        Map<String, Long> idRange = InitExecTaskServiceHelper.getStartExecTaskId(table,
                QFilterUtils.getFilterSql(getQFilter(), getMidTableNumber()));
        // The page size comes from the hric_exectask_pagesize config as a string, 1000 when unset.
        int pageSize = Integer.parseInt((String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_exectask_pagesize")).orElse("1000"));
        // startId and endId from the returned map bound the total task's range.
        DynamicObject totalTask = buildTask(getCount(), idRange.get("startId"), idRange.get("endId"), getQFilter(), 0L, pageSize);
        // An unknown operate type gives null, which matches none of the branches below, so such a
        // task is only started.
        OperateEnum operate = OperateEnum.getOperateEnumByOperateType(getOperateType());
        // 初始化校验不经业务服务，直接校验
        if (OperateEnum.INITCHECK == operate) {
            InitExecTaskServiceHelper.save(totalTask);
            InitValidateServiceHelper.executeExecTask(getTaskId(), new InitExecTaskServiceImpl().parseTaskInfo(totalTask),
                    Collections.singletonList(totalTask));
            return;
        }
        // Splitting runs on another thread, so doHandle returns once the total task is started,
        // without waiting for sub tasks.
        startTask(Collections.singletonList(totalTask));
        if (OperateEnum.CHECK == operate || OperateEnum.SYNC == operate) {
            ThreadPoolFactory.getDistributeTaskExecutor().submit(new AutoGenerateExecTask(totalTask));
        }
    }
}
