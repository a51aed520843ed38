/*
 * Declares lookups of data clear plans: by a list of ids, all enabled plans, or one plan matched
 * on a chosen property.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 数据清理方案实体服务
 */
public interface IDataClearEntityService extends IBaseEntityService {

    /**
     * Plans whose ids are in idList.
     */
    List<DynamicObject> listByIdList(List<Long> idList);

    /**
     * 全部启用的清理方案
     */
    List<DynamicObject> listAll();

    /**
     * 按指定属性的值查询一个方案
     */
    DynamicObject getDataById(String property, Long value);
}
