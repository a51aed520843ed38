/*
 * Maps each mid-table operation code to the business service method it invokes and the mid-table
 * status written on success or on failure; lookups go by operation code.
 */
package kd.hrmp.hric.common;

import java.util.Arrays;

/**
 * 中间表操作类型：操作编码、业务服务方法、中间表成功状态、失败状态
 */
public enum OperateEnum {
    /**
     * The two init operations have no business method; INITCHECK is validated directly by
     * ChangeProcessingStatusHandle.
     */
    INITIMPORTDATA("initimportdata", "", "A", "B"),
    INITCHECK("initcheck", "", "C", "D"),
    CHECK("check", "validate", "E", "F"),
    SYNC("sync", "save", "G", "H"),
    VERIFY("verify", "verify", "I", "J"),
    FINISH("finish", "changeSuccessStatus", "K", "L"),
    /**
     * Rollback succeeds with status A, the same success status as INITIMPORTDATA.
     */
    ROLLBACK("rollback", "rollback", "A", "M");

    private final String operateType;
    private final String method;
    private final String successStatus;
    private final String failStatus;

    OperateEnum(String operateType, String method, String successStatus, String failStatus) {
        this.operateType = operateType;
        this.method = method;
        this.successStatus = successStatus;
        this.failStatus = failStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getMethod() {
        return method;
    }

    public String getSuccessStatus() {
        return successStatus;
    }

    public String getFailStatus() {
        return failStatus;
    }

    /**
     * Returns null for an unknown operate type.
     */
    public static OperateEnum getOperateEnumByOperateType(String operateType) {
        // Linear scan of the seven constants; a null operate type also gives null, because
        // equals(null) is false.
        return Arrays.stream(values()).filter(it -> it.operateType.equals(operateType)).findFirst().orElse(null);
    }
}
