/*
 * Loads one hric_dataclearstrategy record by primary key, with the fields that the strategy
 * factories read: strategytype, days and keepcount.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearStrategyEntityService;

public class DataClearStrategyEntityServiceImpl extends AbstractBaseEntityService implements IDataClearStrategyEntityService {

    public DataClearStrategyEntityServiceImpl() {
        super("hric_dataclearstrategy");
    }

    @Override
    public DynamicObject queryById(Long id) {
        // Passing the id selects a single record rather than an array.
        return query("number,name,strategytype,days,keepcount", id);
    }
}
