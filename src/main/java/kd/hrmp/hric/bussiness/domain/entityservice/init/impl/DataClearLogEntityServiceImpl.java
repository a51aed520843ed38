/*
 * Reads and deletes hric_dataclearlog records; a query by plan returns each log with its clear
 * time and the plan entry ids that its entries point to.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;

public class DataClearLogEntityServiceImpl extends AbstractBaseEntityService implements IDataClearLogEntityService {

    public DataClearLogEntityServiceImpl() {
        super("hric_dataclearlog");
    }

    @Override
    public DynamicObject[] queryByDataClearId(Long dataClearId) {
        return query("dataclear,cleartime,entryentity.dataclearentryid", new QFilter("dataclear", QCP.equals, dataClearId).toArray());
    }

    @Override
    public void deleteLogByEntryEntityIdList(List<Long> logIdList) {
        // The list holds log primary keys, which are passed straight to the base delete.
        delete(logIdList.toArray());
    }
}
