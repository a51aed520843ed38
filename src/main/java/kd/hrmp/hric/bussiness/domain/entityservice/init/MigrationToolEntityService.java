/*
 * Declares reads of annex init type records, either one by number or all of them.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 迁移工具业务实体服务
 */
public interface MigrationToolEntityService extends IBaseEntityService {

    DynamicObject getAnnexInitTypeInfo(String number);

    DynamicObject[] getAllAnnexInitTypeInfo();
}
