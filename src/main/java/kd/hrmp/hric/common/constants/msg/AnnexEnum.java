/*
 * Attachment check messages; each template has one %s, filled with the employee number through
 * String.format.
 */
package kd.hrmp.hric.common.constants.msg;

/**
 * 附件初始化提示信息，%s 为人员工号
 */
public enum AnnexEnum {
    ANNEX_NAME_CHECK("工号%s的附件文件名与人员姓名不一致"),
    ANNEX_CONTRACTNAME_CHECK("工号%s的合同附件文件名与工号+姓名不一致");

    private final String msg;

    AnnexEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
