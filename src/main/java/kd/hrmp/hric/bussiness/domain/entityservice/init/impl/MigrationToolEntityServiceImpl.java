/*
 * Looks up migration tool settings stored in entity hric_migrationtools, either one record by
 * number or every record.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.MigrationToolEntityService;

/**
 * 迁移工具业务实体实现
 *
 */
public class MigrationToolEntityServiceImpl extends AbstractBaseEntityService implements MigrationToolEntityService {

    private static final String SELECT_FIELDS = "isensemble,transfertype,implementname,personservertype,bizdataservertype,ensembletype,discheme,personapi,bizapi,dischemenumber";

    public MigrationToolEntityServiceImpl() {
        super("hric_migrationtools");
    }

    @Override
    public DynamicObject getAnnexInitTypeInfo(String number) {
        // Selects the fixed integration fields for the record whose number matches, and returns
        // the helper's result as is.
        return hrBaseServiceHelper.queryOriginalOne(SELECT_FIELDS, new QFilter("number", QCP.equals, number).toArray());
    }

    @Override
    public DynamicObject[] getAllAnnexInitTypeInfo() {
        // A null filter array reads all rows and selects only entityobject; a null or empty result
        // becomes an empty array.
        DynamicObject[] dys = hrBaseServiceHelper.queryOriginalArray("entityobject", null);
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }
}
