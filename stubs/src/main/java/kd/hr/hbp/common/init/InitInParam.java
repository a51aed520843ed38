/* Stand-in for the host platform's init request message: which exec task, entity, batch, service class and method. */
package kd.hr.hbp.common.init;

import java.util.Map;

/**
 * Plain holder for an init request: each getter returns what its setter last stored, and every
 * field starts null.
 */
public class InitInParam {

    private Long execTaskId;
    private String entityNumber;
    private Long batchNumber;
    private String method;
    private String handleClassName;
    private Map<String, Object> other;

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getHandleClassName() {
        return handleClassName;
    }

    public void setHandleClassName(String handleClassName) {
        this.handleClassName = handleClassName;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
