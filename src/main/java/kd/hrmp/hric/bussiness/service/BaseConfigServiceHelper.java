/*
 * Reads hric_baseconfig values by number through one shared helper, and exposes the switch for
 * skipping business validation.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化中心参数配置（hric_baseconfig：编码、值）
 */
public class BaseConfigServiceHelper {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_baseconfig");

    /**
     * The value configured under the number, or null when there is none.
     */
    public static Object get(String number) {
        DynamicObject config = serviceHelper.queryOne("value", new QFilter("number", "=", number));
        return config == null ? null : config.getString("value");
    }

    public static boolean isSkipBizValidate() {
        // parseBoolean gives true only for "true" in any case, so a missing config (null) or any
        // other value means validation is not skipped.
        return Boolean.parseBoolean((String) get("hric_skip_biz_validate"));
    }
}
