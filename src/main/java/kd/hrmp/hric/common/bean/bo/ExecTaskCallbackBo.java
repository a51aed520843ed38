/*
 * Plain bean passed into MidTableHandleInfo, which reads its operate type, handle status list and
 * entity task mapping on demand; the operate type is expected to match an OperateEnum code.
 */
package kd.hrmp.hric.common.bean.bo;

import java.util.List;
import java.util.Map;

/**
 * 中间表操作回调信息：操作类型、待处理状态、实体任务映射与回调处理类
 */
public class ExecTaskCallbackBo {

    private String operateType;

    private List<String> handleStatusList;

    private Map<String, Long> entityTaskIdMapping;

    /**
     * Class name loaded through Class.forName as an ICallbackHandle; empty means no callback
     * record is made and the default status handle applies.
     */
    private String callbackHandle;

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<String> getHandleStatusList() {
        return handleStatusList;
    }

    public void setHandleStatusList(List<String> handleStatusList) {
        this.handleStatusList = handleStatusList;
    }

    public Map<String, Long> getEntityTaskIdMapping() {
        return entityTaskIdMapping;
    }

    public void setEntityTaskIdMapping(Map<String, Long> entityTaskIdMapping) {
        this.entityTaskIdMapping = entityTaskIdMapping;
    }

    public String getCallbackHandle() {
        return callbackHandle;
    }

    public void setCallbackHandle(String callbackHandle) {
        this.callbackHandle = callbackHandle;
    }
}
