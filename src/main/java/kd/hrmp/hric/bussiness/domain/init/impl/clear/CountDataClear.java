/*
 * Loads every row's id sorted by the entry's date field with the newest first, skips the kept
 * ones, deletes the remainder by id and returns how many went.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按条数清理：按日期字段保留最近 keepcount 条，其余删除
 */
public class CountDataClear extends AbstractDataClear {

    public CountDataClear(DynamicObject dataClear) {
        super(dataClear);
    }

    @Override
    protected int clearEntity(HRBaseServiceHelper entityHelper, String dateField) {
        DynamicObject[] rows = entityHelper.query("id", null, dateField + " desc");
        // Rows come newest first, so skipping keepcount leaves only the older rows: 10 rows with
        // keepcount 3 delete 7.
        Object[] ids = Arrays.stream(rows).skip(strategy.getInt("keepcount")).map(it -> it.get("id")).toArray();
        entityHelper.delete(ids);
        return ids.length;
    }
}
