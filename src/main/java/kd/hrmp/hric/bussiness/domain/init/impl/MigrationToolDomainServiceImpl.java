/*
 * Passes annex init type lookups by number straight to the migration tool entity service obtained
 * from ServiceFactory, adding no logic of its own.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.MigrationToolEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;

public class MigrationToolDomainServiceImpl implements IMigrationToolDomainService {

    /**
     * Fetched once per instance when the object is built.
     */
    private final MigrationToolEntityService migrationToolEntityService = ServiceFactory.getService(MigrationToolEntityService.class);

    @Override
    public DynamicObject getAnnexInitTypeInfo(String number) {
        return migrationToolEntityService.getAnnexInitTypeInfo(number);
    }
}
