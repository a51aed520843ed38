/*
 * Runs a data clear plan: for each plan entry it clears one entity through the subclass's
 * clearEntity and records the count in a log entry. It then saves a single hric_dataclearlog
 * record holding the plan and the clear time. Subclasses differ only in how rows are chosen for
 * deletion.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据清理：按方案分录逐个实体清理，每次清理记一条日志，分录记清理数量
 */
public abstract class AbstractDataClear {

    protected final DynamicObject dataClear;

    protected final DynamicObject strategy;

    protected AbstractDataClear(DynamicObject dataClear) {
        this.dataClear = dataClear;
        // Read once here; subclasses use the strategy's days or keepcount.
        this.strategy = dataClear.getDynamicObject("strategy");
    }

    public void startClear() {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hric_dataclearlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("dataclear", dataClear);
        log.set("cleartime", new Date());
        for (DynamicObject entry : dataClear.getDynamicObjectCollection("entryentity")) {
            String entityNumber = entry.getString("entityobject");
            DynamicObject logEntry = log.getDynamicObjectCollection("entryentity").addNew();
            logEntry.set("dataclearentryid", entry.getLong("id"));
            logEntry.set("entityobject", entityNumber);
            logEntry.set("clearcount", clearEntity(new HRBaseServiceHelper(entityNumber), entry.getString("datefield")));
        }
        // The log is saved only after every entry has been cleared, so an exception from
        // clearEntity leaves no log for the run.
        logHelper.saveOne(log);
    }

    /**
     * 清理一个实体的数据，返回清理数量
     */
    protected abstract int clearEntity(HRBaseServiceHelper entityHelper, String dateField);
}
