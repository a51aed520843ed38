/*
 * Deletes rows whose date field is earlier than now minus the strategy's days, using a filter
 * delete and returning its count.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按天清理：删除日期字段早于 days 天前的数据
 */
public class DaysDataClear extends AbstractDataClear {

    public DaysDataClear(DynamicObject dataClear) {
        super(dataClear);
    }

    @Override
    protected int clearEntity(HRBaseServiceHelper entityHelper, String dateField) {
        // The cutoff is an exact instant: days 30 gives a point 30 times 24 hours before now, not
        // a midnight boundary.
        Date before = Date.from(Instant.now().minus(strategy.getInt("days"), ChronoUnit.DAYS));
        return entityHelper.deleteByFilter(new QFilter(dateField, "<", before).toArray());
    }
}
