/*
 * Gives every single-entity service its CRUD and query behaviour by handing each
 * IBaseEntityService method to one HRBaseServiceHelper bound to a fixed entity number. A subclass
 * passes that number to the constructor. From then on, the number and the helper are shared by all
 * methods, and they are protected so subclass queries such as counts and capped reads can reuse
 * them. Reads, saves and deletes go through the helper, while the two cache methods call
 * BusinessDataServiceHelper directly with the stored number.
 */
package kd.hrmp.hric.bussiness.common.entityservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractBaseEntityService implements IBaseEntityService {
    /**
     * Entity identifier fixed at construction; the cache lookups pass it to
     * BusinessDataServiceHelper on every call, outside the helper.
     */
    protected String entityNumber;
    /**
     * Helper created once for entityNumber; every method except the two cache reads routes through
     * it, so it always targets the same entity the cache methods read.
     */
    protected HRBaseServiceHelper hrBaseServiceHelper;

    protected AbstractBaseEntityService(String entity) {
        this.entityNumber = entity;
        // Built after entityNumber is assigned, because the helper is created from that value.
        hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }

    @Override
    public DynamicObject query(String selectProperties, Object pk) {
        // Wraps the key in an id equals filter instead of using the helper's key-based queryOne,
        // which the queryOne(String, Object) overload below calls.
        return hrBaseServiceHelper.queryOne(selectProperties, new QFilter("id", QCP.equals, pk));
    }

    @Override
    public DynamicObject[] query(String selectProperties, Object[] pks) {
        // A single in filter on id covers all keys in one query; for pks {1, 2, 3} the condition
        // is id in (1, 2, 3).
        return hrBaseServiceHelper.query(selectProperties, new QFilter("id", QCP.in, pks).toArray());
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return hrBaseServiceHelper.query(selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return hrBaseServiceHelper.query(selectProperties, qFilters, orderBy);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        return hrBaseServiceHelper.queryOne(selectProperties, qFilters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order) {
        return hrBaseServiceHelper.queryOne(selectProperties, qFilters, order);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return hrBaseServiceHelper.queryOne(selectProperties, pk);
    }

    @Override
    public boolean isExists(QFilter qFilter) {
        return hrBaseServiceHelper.isExists(qFilter);
    }

    @Override
    public Object save(DynamicObject dy) {
        return hrBaseServiceHelper.saveOne(dy);
    }

    @Override
    public Object[] save(DynamicObject[] dys) {
        return hrBaseServiceHelper.save(dys);
    }

    @Override
    public void delete(Object pk) {
        hrBaseServiceHelper.deleteOne(pk);
    }

    @Override
    public void delete(Object[] pks) {
        hrBaseServiceHelper.delete(pks);
    }

    @Override
    public int deleteByFilter(QFilter[] qFilters) {
        return hrBaseServiceHelper.deleteByFilter(qFilters);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return hrBaseServiceHelper.queryOriginalCollection(selectFields, filters);
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, Object pkId) {
        // Reuses the list query with an id equals filter and returns its first element, or null
        // when the list is null or empty.
        List<DynamicObject> dynamicObjectList = queryOriginalList(selectFields, new QFilter("id", QCP.equals, pkId).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys) {
        return hrBaseServiceHelper.queryOriginalCollection(selectFields, filters, orderBys);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        // Skips hrBaseServiceHelper and reads through the platform cache by entityNumber.
        return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filters);
    }

    @Override
    public DynamicObject getSingleFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields, filters);
    }
}
