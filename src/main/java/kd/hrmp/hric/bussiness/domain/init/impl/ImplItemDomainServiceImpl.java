/*
 * Implementation item rules over ImplItemEntityServiceImpl. A compose item (category 2) lists its
 * single items in implitemgroup; a single item points back to it through belongimplitem.
 * Implementation relations (hric_implrelation) tie an item to an entity object and follow the
 * item's enable state.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.init.IImplItemDomainService;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * Each public method issues its own queries; the two validate methods return messages instead of
 * throwing, so callers decide whether to block.
 */
public class ImplItemDomainServiceImpl implements IImplItemDomainService {

    /**
     * Shared by every item query here; it includes implitemgroup and category so the compose
     * checks can run on the loaded objects.
     */
    private static final String SELECT_FIELDS = "number,name,enable,bizsubarea,listseq,category,belongimplitem,entityobject,implitemgroup";

    private static final String COMPOSE_CATEGORY = "2";

    private final IImplItemEntityService implItemEntityService = ServiceFactory.getService(IImplItemEntityService.class);

    private final HRBaseServiceHelper implRelationHelper = new HRBaseServiceHelper("hric_implrelation");

    @Override
    public Map<Long, DynamicObjectCollection> getImplItemByBizSubArea(Set<Long> bizSubAreaIdSet) {
        // Groups items by their bizsubarea id, and each bucket is a collection typed like its
        // first item. Areas with no items get no key, so callers must handle a missing entry.
        Map<Long, DynamicObjectCollection> result = new HashMap<>();
        for (DynamicObject implItem : implItemEntityService.queryByBizSubArea(SELECT_FIELDS, bizSubAreaIdSet)) {
            result.computeIfAbsent(implItem.getLong("bizsubarea"), key -> new DynamicObjectCollection(implItem.getDataEntityType()))
                    .add(implItem);
        }
        return result;
    }

    /**
     * Names each compose item whose single items are not all enabled; empty when all are.
     */
    @Override
    public String validateComposeOperation(List<Long> implItemIdList) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject implItem : getImplItemByIds(implItemIdList)) {
            // Only compose items are checked; single items pass without a message.
            if (!COMPOSE_CATEGORY.equals(implItem.getString("category"))) {
                continue;
            }
            // fbasedataid is the single item referenced by each group row. Null references are
            // ignored, and any enable value other than "1" counts as disabled. For example, S1
            // enabled with S2 and S3 disabled gives "S2,S3".
            String disabled = implItem.getDynamicObjectCollection("implitemgroup").stream()
                    .map(it -> it.getDynamicObject("fbasedataid"))
                    .filter(it -> it != null && !"1".equals(it.getString("enable")))
                    .map(it -> it.getString("number")).collect(Collectors.joining(","));
            if (!disabled.isEmpty()) {
                messages.add(String.format("组合%s下的实施项%s未启用", implItem.getString("number"), disabled));
            }
        }
        // Messages for several compose items are joined with ";", so an empty string means every
        // compose item passed.
        return String.join(";", messages);
    }

    /**
     * Names the single items that appear more than once in the compose item; empty when none do.
     */
    @Override
    public String validateRepeatComposeImplItem(DynamicObject implItem) {
        Set<Object> seen = new HashSet<>();
        // seen.add returns false the second time a primary key appears, so a repeated item is
        // caught from its second occurrence on, and distinct keeps its number once. For example,
        // S1,S2,S1,S1 gives "S1".
        String repeated = implItem.getDynamicObjectCollection("implitemgroup").stream()
                .map(it -> it.getDynamicObject("fbasedataid"))
                .filter(it -> it != null && !seen.add(it.getPkValue()))
                .map(it -> it.getString("number")).distinct().collect(Collectors.joining(","));
        return repeated.isEmpty() ? "" : String.format("组合%s下的实施项%s重复", implItem.getString("number"), repeated);
    }

    @Override
    public void disableImplItemByIdSet(Set<Long> implItemIdSet) {
        // Only enabled relations of the given items are loaded and then set to "0"; items with no
        // enabled relation change nothing.
        DynamicObject[] relations = implRelationHelper.query("enable",
                new QFilter("implitem", QCP.in, implItemIdSet).and(QFilterUtils.getEnableQFilter()).toArray());
        Arrays.stream(relations).forEach(relation -> relation.set("enable", "0"));
        implRelationHelper.save(relations);
    }

    /**
     * Entity objects of the given items that an enabled relation of another item already uses.
     */
    @Override
    public Set<String> getEnabledImplItemRelEntitySet(List<DynamicObject> implItemList) {
        // An entity object is reported when an enabled relation of an item outside the list uses
        // it; relations owned by the listed items are filtered out. For example, items A and B on
        // X, plus an enabled relation from item C on X, give {X}.
        Set<Object> itemIdSet = implItemList.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        Set<String> entitySet = implItemList.stream().map(it -> it.getString("entityobject")).collect(Collectors.toSet());
        return Arrays.stream(implRelationHelper.query("implitem,entityobject",
                        new QFilter("entityobject", QCP.in, entitySet).and(QFilterUtils.getEnableQFilter()).toArray()))
                .filter(relation -> !itemIdSet.contains(relation.getLong("implitem")))
                .map(relation -> relation.getString("entityobject")).collect(Collectors.toSet());
    }

    @Override
    public void updateBelongImplItem(Set<Long> singleImplItemList, DynamicObject implItem) {
        // Points belongimplitem of each listed single item at the compose item and saves them,
        // which links the single items back to it.
        DynamicObject[] singleItems = getImplItemByIds(new ArrayList<>(singleImplItemList));
        Arrays.stream(singleItems).forEach(it -> it.set("belongimplitem", implItem));
        implItemEntityService.save(singleItems);
    }

    @Override
    public DynamicObject[] getImplItemByIds(List<Long> implItemIdList) {
        // Loads with SELECT_FIELDS, so the result feeds validateComposeOperation and
        // updateBelongImplItem directly.
        return implItemEntityService.queryImplItemsByIdList(SELECT_FIELDS, implItemIdList);
    }
}
