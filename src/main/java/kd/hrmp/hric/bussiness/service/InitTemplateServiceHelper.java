/*
 * Finds the enabled hric_initinducttp template bound to an intermediate table; the one-argument
 * form selects the field list that HricDynamicObjectUtils.getFieldByPage returns for
 * hric_initinducttp.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 初始化引入模板（hric_initinducttp）查询
 */
public class InitTemplateServiceHelper {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_initinducttp");

    public static DynamicObject getInitTemplateByMidNumber(String midTableNumber) {
        return getInitTemplateByMidNumber(HricDynamicObjectUtils.getFieldByPage("hric_initinducttp"), midTableNumber);
    }

    /**
     * The enabled template whose intermediate table is midTableNumber, with its tree entries; null
     * when there is none.
     */
    public static DynamicObject getInitTemplateByMidNumber(String selectProperties, String midTableNumber) {
        // The enable filter is combined with the table match, so a disabled template for the table
        // is never returned.
        QFilter qFilter = new QFilter("intermediatetable", "=", midTableNumber).and(QFilterUtils.getEnableQFilter());
        return serviceHelper.queryOne(selectProperties, qFilter);
    }
}
