/*
 * Reads hric_dataclear plans together with their entity object and date field entries, which the
 * clear strategies iterate over; every query here selects the same field list.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearEntityService;
import kd.hrmp.hric.common.util.QFilterUtils;

public class DataClearEntityServiceImpl extends AbstractBaseEntityService implements IDataClearEntityService {

    /**
     * Selecting entryentity.entityobject and entryentity.datefield fills each plan's entries,
     * which the clear classes read entity by entity.
     */
    private static final String SELECT_FIELD = "number,name,enable,strategy,entryentity.entityobject,entryentity.datefield";

    public DataClearEntityServiceImpl() {
        super("hric_dataclear");
    }

    @Override
    public List<DynamicObject> listByIdList(List<Long> idList) {
        return queryOriginalList(SELECT_FIELD, new QFilter("id", QCP.in, idList).toArray());
    }

    @Override
    public List<DynamicObject> listAll() {
        return queryOriginalList(SELECT_FIELD, QFilterUtils.getEnableQFilter().toArray());
    }

    @Override
    public DynamicObject getDataById(String property, Long value) {
        return queryOne(SELECT_FIELD, new QFilter(property, QCP.equals, value).toArray());
    }
}
