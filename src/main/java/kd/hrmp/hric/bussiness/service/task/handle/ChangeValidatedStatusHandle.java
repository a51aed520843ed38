/*
 * Skips the business service for rows already past validation: it loads the matching mid-table
 * rows with only their status and error fields, sets the operation's success status, clears the
 * error message and saves them all in one call.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.common.OperateEnum;

/**
 * 已校验通过的数据不再交由业务服务，直接置为操作的成功状态
 */
public class ChangeValidatedStatusHandle extends AbstractInitHandle {

    public ChangeValidatedStatusHandle(MidTableHandleInfo handleInfo) {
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

    @Override
    protected void doHandle() {
        // E.g. check sets E and sync sets G; the operate type must be one listed in OperateEnum,
        // since an unknown type yields null here.
        String successStatus = OperateEnum.getOperateEnumByOperateType(getOperateType()).getSuccessStatus();
        DynamicObject[] rows = InitMidTableServiceHelper.queryPageCollection(getMidTableNumber(), "initstatus, initerrormsg", getQFilters());
        for (DynamicObject row : rows) {
            row.set("initstatus", successStatus);
            row.set("initerrormsg", "");
        }
        new HRBaseServiceHelper(getMidTableNumber()).save(rows);
    }
}
