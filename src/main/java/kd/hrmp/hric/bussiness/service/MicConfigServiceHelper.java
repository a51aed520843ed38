/*
 * Reads enabled hric_micconfig records, adding the filter from QFilterUtils.getEnableQFilter to
 * every query. Single-record lookups go through getMicConfig, which loads from cache with the
 * field list HricDynamicObjectUtils.getFieldByPage gives for hric_micconfig. Batch lookups build
 * an "in" filter, can exclude given ids, and funnel into getBatchMicConfig with caller-chosen
 * properties. Null or empty inputs there return an empty array without querying.
 * getWriteServiceInfo simply delegates to WriteServiceHelper for the entity code.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.bean.WriteServiceInfo;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;

public class MicConfigServiceHelper {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_micconfig");

    /**
     * “应用+数据实体名称-方案名称”的格式返回
     */
    public static String getImplementNameByAppScope(String entityNumber) {
        QFilter qFilter = new QFilter("appscope", "=", entityNumber);
        qFilter.and(QFilterUtils.getEnableQFilter());
        DynamicObject dynamicObject = serviceHelper.queryOne("name, implementname", qFilter);
        // No enabled match gives null; otherwise the two fields are joined with a hyphen, so name
        // "A" and implementname "B" become "A-B".
        return dynamicObject == null ? null : dynamicObject.getString("name")+"-"+dynamicObject.getString("implementname");
    }

    public static DynamicObject[] getBatchMicConfig(String selectProperties, QFilter qFilter) {
        // A null filter returns an empty array rather than querying with only the enable
        // condition.
        if (qFilter == null) {
            return new DynamicObject[0];
        }
        // The result is the enable condition ANDed with the caller's filter.
        QFilter filter = QFilterUtils.getEnableQFilter();
        filter.and(qFilter);
        return serviceHelper.query(selectProperties, filter.toArray());
    }

    /**
     * 获取全部的配置数据
     */
    public static DynamicObject getMicConfigByEntityCode(String entityCode) {
        QFilter qFilter = new QFilter("appscope.number", "=", entityCode);
        return getMicConfig(qFilter);
    }

    /**
     * The enable condition is appended to the given filter object itself, so the caller's QFilter
     * is changed; both callers pass a freshly built one.
     */
    private static DynamicObject getMicConfig(QFilter qFilter) {
        qFilter.and(QFilterUtils.getEnableQFilter());
        return BusinessDataServiceHelper.loadSingleFromCache(
                "hric_micconfig",
                HricDynamicObjectUtils.getFieldByPage("hric_micconfig"),
                qFilter.toArray());
    }

    /**
     * 获取全部配置数据 -应用
     */
    public static DynamicObject getMicConfigByAppId(String appId) {
        // The filter matches records whose appscope id equals a single space and whose apprel
        // number is appId.
        QFilter qFilter = new QFilter("appscope.id", "=", " ");
        qFilter.and(new QFilter("apprel.number", "=", appId));
        return getMicConfig(qFilter);
    }

    public static WriteServiceInfo getWriteServiceInfo(String entityCode) {
        return new WriteServiceHelper(entityCode).getWriteServiceInfo();
    }

    /**
     * 根据服务实体集合获取多个hric_micconfig
     */
    public static DynamicObject[] getMicConfigsByEntityNumber(String selectProperties, List<String> entityNumberList, List<Long> idList) {
        // A null or empty entity list returns an empty array without a query.
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("appscope", "in", entityNumberList);
        // Ids in idList are excluded; a null or empty idList adds no exclusion.
        if (!CollectionUtils.isEmpty(idList)) {
            qFilter.and(new QFilter("id", "not in", idList));
        }
        return getBatchMicConfig(selectProperties, qFilter);
    }

    /**
     * 根据应用集合获取多个hric_micconfig,服务实体为空
     */
    public static DynamicObject[] getMicConfigsByAppId(String selectProperties, List<String> appIdList, List<Long> idList) {
        if (CollectionUtils.isEmpty(appIdList)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("apprel", "in", appIdList);
        // Only records whose appscope equals a single space are kept, on top of the app match.
        qFilter.and(new QFilter("appscope", "=", " "));
        if (!CollectionUtils.isEmpty(idList)) {
            qFilter.and(new QFilter("id", "not in", idList));
        }
        return getBatchMicConfig(selectProperties, qFilter);
    }
}
