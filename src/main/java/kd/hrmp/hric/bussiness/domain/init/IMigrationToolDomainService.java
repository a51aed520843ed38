/*
 * Declares a lookup of one annex init type record by number.
 */
package kd.hrmp.hric.bussiness.domain.init;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 迁移工具领域服务
 */
public interface IMigrationToolDomainService {

    DynamicObject getAnnexInitTypeInfo(String number);
}
