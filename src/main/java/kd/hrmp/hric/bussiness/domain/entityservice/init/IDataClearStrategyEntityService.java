/*
 * Declares a lookup of one data clear strategy by its primary key.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 数据清理策略实体服务
 */
public interface IDataClearStrategyEntityService extends IBaseEntityService {

    DynamicObject queryById(Long id);
}
