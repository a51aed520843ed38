/*
 * Stand-in for the host platform's init result message: the exec task and batch, whether the
 * service call itself ran (success), per-row error messages and per-row saved business ids keyed
 * by mid-table row id, and extra info.
 */
package kd.hr.hbp.common.init;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects an init result: success starts true and the three maps start empty; each add method
 * puts into its map, so a repeated key keeps only the last value, and addSuccessMsg stores bizId
 * while ignoring msg.
 */
public class InitOutParam {

    private Long execTaskId;
    private Long batchNumber;
    private boolean success = true;
    private Map<Long, String> errorMsgMap = new HashMap<>();
    private Map<Long, String> successMsgMap = new HashMap<>();
    private Map<String, Object> extendMap = new HashMap<>();

    public void addErrorMsg(Long key, String msg) {
        errorMsgMap.put(key, msg);
    }

    public void addSuccessMsg(Long key, String bizId, String msg) {
        successMsgMap.put(key, bizId);
    }

    public void addExtendInfo(String key, Object value) {
        extendMap.put(key, value);
    }

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, String> getErrorMsgMap() {
        return errorMsgMap;
    }

    public void setErrorMsgMap(Map<Long, String> errorMsgMap) {
        this.errorMsgMap = errorMsgMap;
    }

    public Map<Long, String> getSuccessMsgMap() {
        return successMsgMap;
    }

    public void setSuccessMsgMap(Map<Long, String> successMsgMap) {
        this.successMsgMap = successMsgMap;
    }

    public Map<String, Object> getExtendMap() {
        return extendMap;
    }

    public void setExtendMap(Map<String, Object> extendMap) {
        this.extendMap = extendMap;
    }
}
