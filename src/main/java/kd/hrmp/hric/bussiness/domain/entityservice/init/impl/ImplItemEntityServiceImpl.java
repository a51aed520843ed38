/*
 * Reads implementation item records of entity hric_implitem by enable flag, business sub-area, id
 * list or public category, and deletes their group rows with direct SQL. Each read builds QFilters
 * and calls the inherited query methods. The delete does not go through the entity helper; it runs
 * on the database route of the hric app.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 项目实施实体服务
 */
public class ImplItemEntityServiceImpl extends AbstractBaseEntityService implements IImplItemEntityService {

    public ImplItemEntityServiceImpl() {
        super("hric_implitem");
    }

    @Override
    public DynamicObject[] queryAllEnableImplItem(String selectProperties) {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        // Both the enable equals "1" condition and the shared enable filter from QFilterUtils must
        // hold.
        return query(selectProperties, new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()});
    }

    @Override
    public DynamicObject[] queryByBizSubArea(String selectProperties, Set<Long> subAreaIDSet) {
        QFilter qFilter = new QFilter("bizsubarea", QCP.in, subAreaIDSet);
        // Same shared enable filter, with results sorted by listseq ascending.
        return query(selectProperties, new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()}, "listseq asc");
    }

    @Override
    public DynamicObject[] queryImplItemsByIdList(String selectProperties, List<Long> idList) {
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        return query(selectProperties, new QFilter[]{qFilter});
    }

    @Override
    public List<Long> queryEnabledComImplItemIdList() {
        //1.模板已启用
        QFilter qFilter = new QFilter("enable", QCP.in, "1");
        //2.模板类型是公共
        qFilter.and(new QFilter("category", QCP.equals, "1"));
        DynamicObject[] comDyns = query("id", qFilter.toArray());
        // Only the id field is selected, and each row is reduced to its Long id in query order.
        return Arrays.stream(comDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void deleteByImplItemId(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // 每个id对应一个占位符
        String placeholders = String.join(",", Collections.nCopies(Math.max(ids.size(), 1), "?"));
        // Deletes from t_hric_implitemgroup by fbasedataid, not from the hric_implitem table
        // itself.
        HRDBUtil.execute(new DBRoute(AppMetadataCache.getAppInfo("hric").getDbRoute()),
                "delete from t_hric_implitemgroup where fbasedataid in (" + placeholders + ") ", ids.toArray());
    }
}
