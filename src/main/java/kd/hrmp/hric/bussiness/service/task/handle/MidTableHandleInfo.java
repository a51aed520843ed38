/*
 * Immutable holder of what a mid-table handle needs: the outer task id, the mid-table number and
 * the callback bo, whose operate type, status list and entity task mapping are read through on
 * each call rather than copied.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 中间表操作信息：外层任务 id、中间表编码与回调信息
 */
public class MidTableHandleInfo {

    private final Long taskId;

    private final String midTableNumber;

    /**
     * Must be non-null, since every delegating getter and getCallbackObject dereference it.
     */
    private final ExecTaskCallbackBo execTaskCallbackBo;

    public MidTableHandleInfo(Long taskId, String midTableNumber, ExecTaskCallbackBo execTaskCallbackBo) {
        this.taskId = taskId;
        this.midTableNumber = midTableNumber;
        this.execTaskCallbackBo = execTaskCallbackBo;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public String getOperateType() {
        return execTaskCallbackBo.getOperateType();
    }

    public List<String> getHandleStatusList() {
        return execTaskCallbackBo.getHandleStatusList();
    }

    public Map<String, Long> getEntityTaskIdMapping() {
        return execTaskCallbackBo.getEntityTaskIdMapping();
    }

    /**
     * A callback record only when a callback handle is named; otherwise null.
     */
    public DynamicObject getCallbackObject() {
        if (HRStringUtils.isEmpty(execTaskCallbackBo.getCallbackHandle())) {
            return null;
        }
        // A new, unsaved record with only callbackhandle set; its id is left to the caller, while
        // CallbackHandleFactory looks records up by root task id.
        DynamicObject callbackObject = new HRBaseServiceHelper("hric_exectaskcallback").generateEmptyDynamicObject();
        callbackObject.set("callbackhandle", execTaskCallbackBo.getCallbackHandle());
        return callbackObject;
    }
}
