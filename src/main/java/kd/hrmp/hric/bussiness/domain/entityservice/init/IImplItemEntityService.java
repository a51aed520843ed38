package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 模板+字段分组实体
 */
public interface IImplItemEntityService extends IBaseEntityService {

    /**
     * 查询全部启用的项目实施
     *
     * @param selectProperties 查询字段
     * @return 动态对象
     */
    DynamicObject[] queryAllEnableImplItem(String selectProperties);

    /**
     * 根据事务子领域查询可用的项目实施
     *
     * @param selectProperties 查询字段
     * @param subAreaIDSet     领域ids
     * @return 动态对象
     */
    DynamicObject[] queryByBizSubArea(String selectProperties, Set<Long> subAreaIDSet);

    /**
     * 根据项目实施ids查询项目实施
     *
     * @param selectProperties 查询字段
     * @param idList           项目实施ids
     * @return 动态对象
     */
    DynamicObject[] queryImplItemsByIdList(String selectProperties, List<Long> idList);


    /**
     * 查询已启用的公共模板（项目实施）
     *
     * @return 公共模板的id
     */
    List<Long> queryEnabledComImplItemIdList();

    /**
     * 根据项目实施id删除数据
     *
     * @param ids 项目实施ids
     */
    void deleteByImplItemId(List<Long> ids);
}
