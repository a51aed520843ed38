/* Stand-in for the host platform's single-entity data helper: every call goes to BusinessDataServiceHelper for its entity. */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).findProperty(entryEntity);
        return new DynamicObject(entry.getItemType());
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy, top);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, filter.toArray());
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, new QFilter("id", "=", pk));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", filter);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(Arrays.asList(query(selectFields, filters, orderBy)));
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public boolean isExists(QFilter filter) {
        return isExists(filter.toArray());
    }

    public boolean isExists(QFilter[] filters) {
        return BusinessDataServiceHelper.count(entityName, filters) > 0;
    }

    public int count(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.count(entityName, filters);
    }

    public Object saveOne(DynamicObject dy) {
        return BusinessDataServiceHelper.save(new DynamicObject[]{dy})[0];
    }

    public Object[] save(DynamicObject[] dys) {
        return BusinessDataServiceHelper.save(dys);
    }

    public void update(DynamicObject[] dys) {
        BusinessDataServiceHelper.save(dys);
    }

    public void deleteOne(Object pk) {
        delete(new Object[]{pk});
    }

    public void delete(Object[] pks) {
        BusinessDataServiceHelper.delete(entityName, pks);
    }

    public int deleteByFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.deleteByFilter(entityName, filters);
    }
}
