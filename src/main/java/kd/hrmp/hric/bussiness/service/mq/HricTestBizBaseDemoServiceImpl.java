/*
 * Extends the mock demo service with per-record number checks and a replace-then-save write path.
 * validate runs the parent's checks and then gives each record one error or success message. save
 * runs the parent's save, deletes rows whose ids arrive as hricbizid, saves freshly built objects
 * and reports success for every source row mapped to each saved object. rollbackSelectedData
 * deletes the rows matched by the parent's rollback filters.
 */
package kd.hrmp.hric.bussiness.service.mq;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HricTestBizBaseDemoServiceImpl extends HricTestMockBizDemoServiceImpl {
    @Override
    public void validate() {
        super.validate();

        Map<String, Object> map = this.getInfoWithMap();
        // Each map is read for "id" as a Long and "number" as a String. Example: number "A17" gets
        // the digit-7 error, "A18" gets a success, and a null number gets the empty-number error.
        List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("data");
        for (Map<String, Object> data : result) {
            Long key = (Long) data.get("id");
            String number = (String) data.get("number");
            if (number == null) {
                getInitOutParam().addErrorMsg(key,
                        ResManager.loadKDString("编码不能为空", "HricTestBizBaseDemoServiceImpl_0", "hrmp-hirc-mservice"));
                continue;
            }
            if (number.contains("7")) {
                getInitOutParam().addErrorMsg(key,
                        ResManager.loadKDString("编码不能有数字7", "HricTestBizBaseDemoServiceImpl_1", "hrmp-hirc-mservice"));
                continue;
            }
            getInitOutParam().addSuccessMsg(key, "", "");
        }
    }

    @Override
    public void save() {
        super.save();
        this.saveWithDynamicObject();
    }

    @Override
    public void changeSuccessStatus() {
        super.changeSuccessStatus();
    }


    public void saveWithDynamicObject() {
        Map<String, Object> map = this.getInfoWithDynamicObject();

        List<DynamicObject> result = (List<DynamicObject>) map.get("data");
        String entityCode = getInitInParam().getEntityNumber();

        Map<String, Object> infoWithMap = this.getInfoWithMap();
        // Rows named by incoming hricbizid values are removed before the new objects are written,
        // so the target entity ends up holding the new versions.
        this.deleteExistData(infoWithMap);

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
        this.setInitDefalutValue(result);
        hrBaseServiceHelper.save(result.toArray(new DynamicObject[0]));

        // 返回成功结果
        for (DynamicObject dy : result) {
            // idmapping maps each saved object's id to the set of source-row ids it was built
            // from. Every one of those rows gets a success message carrying the saved id as a
            // string.
            HashSet<Long> mididSet = ((HashMap<Long, HashSet<Long>>) map.get("idmapping")).get(dy.getLong("id"));
            mididSet.stream().forEach(midId -> {
                getInitOutParam().addSuccessMsg(midId, dy.getString("id"), "");
            });
        }
    }

    private void deleteExistData(Map<String, Object> infoWithMap) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) infoWithMap.get("data");
        String entityCode = getInitInParam().getEntityNumber();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
        // Blank or missing hricbizid values are skipped, and the rest are parsed to longs, e.g.
        // "1001" becomes 1001L. All of them are deleted in one call.
        List<Long> bizIdList = result.stream().map(it -> it.get("hricbizid"))
                .filter(it -> HRStringUtils.isNotEmpty((String) it))
                .map(Object::toString)
                .map(Long::valueOf)
                .collect(Collectors.toList());

        hrBaseServiceHelper.delete(bizIdList.toArray());
    }

    /**
     * 撤销所选数据
     */
    protected void rollbackSelectedData() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());
        // Only the id column is loaded, because the rows are needed just to collect ids for
        // deletion.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", super.getRollbackSelectedQFilters());

        List<Object> idList = Stream.of(dynamicObjects).map(it -> it.get("id")).collect(Collectors.toList());
        hrBaseServiceHelper.delete(idList.toArray());
    }

}
