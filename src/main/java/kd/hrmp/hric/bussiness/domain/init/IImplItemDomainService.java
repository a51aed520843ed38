/*
 * Declares domain operations on implementation items. These group items by business sub-area,
 * validate compositions of items and their repeated entries, cascade a disable to implementation
 * relations, and update the item that single items belong to. Results are returned either as
 * messages or as sets of entity names for callers to act on.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IImplItemDomainService {
    Map<Long, DynamicObjectCollection> getImplItemByBizSubArea(Set<Long> bizSubAreaIdSet);

    /**
     * 校验组合下的数据是否显示
     *
     * @param implItemIdList implItemIdList
     * @return result
     */
    String validateComposeOperation(List<Long> implItemIdList);


    /**
     * 校验组合下的重复项是否存在
     */
    String validateRepeatComposeImplItem(DynamicObject implItem);

    /**
     * 禁用（反启用）实施项后，实施关系联动禁用
     *
     * @param implItemIdSet implItemIdSet
     */
    void disableImplItemByIdSet(Set<Long> implItemIdSet);

    /**
     * 校验实施关系中使用的实施项组合 只能生效一个
     *
     * @param implItemList implItemList
     * @return Set<String>
     */
    Set<String> getEnabledImplItemRelEntitySet(List<DynamicObject> implItemList);

    void updateBelongImplItem(Set<Long> singleImplItemList, DynamicObject implItem);

    DynamicObject[] getImplItemByIds(List<Long> implItemIdList);
}
