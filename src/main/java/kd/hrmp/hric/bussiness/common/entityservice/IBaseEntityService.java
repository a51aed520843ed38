/*
 * Declares what a single-entity service offers: creating empty objects and entry rows, reading by
 * key, key array or filter array with optional sorting, reading one row, existence checks, saving
 * and deleting one or many objects, and reading through the cache. AbstractBaseEntityService
 * implements every method against one entity number. Domain interfaces such as
 * IContractAnnexEntityService extend this contract with batch-level queries. The query methods
 * return arrays and the queryOriginal methods return lists or one object; the cache read for many
 * rows returns a map keyed by Object.
 */
package kd.hrmp.hric.bussiness.common.entityservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单实体操作服务通用接口
 *
 */
public interface IBaseEntityService {

    /**
     * 生成一个新的动态对象
     */
    DynamicObject generateEmptyDynamicObject();

    /**
     * 根据子分录标识，生成一个新的动态对象
     *
     * @param entryEntity 子分录标识
     * @return
     */
    DynamicObject generateEmptyEntryDynamicObject(String entryEntity);

    /**
     * 查询实体
     *
     * @param selectProperties 查询字段
     * @param pk               主键
     * @return
     */
    DynamicObject query(String selectProperties, Object pk);

    /**
     * 批量查询
     *
     * @param selectProperties 查询字段
     * @param pks              主键ID
     * @return
     */
    DynamicObject[] query(String selectProperties, Object[] pks);

    /**
     * 条件查询
     *
     * @param selectProperties 查询字段
     * @param qFilters         查询条件
     * @return
     */
    DynamicObject[] query(String selectProperties, QFilter[] qFilters);

    /**
     * 条件查询
     *
     * @param selectProperties 查询字段
     * @param qFilters         查询条件
     * @param orderBy          排序字段
     * @return
     */
    DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy);

    /**
     * 查询单个实体对象
     *
     * @param selectProperties 查询字段
     * @param qFilters         查询条件
     * @return
     */
    DynamicObject queryOne(String selectProperties, QFilter[] qFilters);

    /**
     * Sorted variant of the filter-based queryOne: order is a sort clause passed together with the
     * filters. The abstract base hands all three arguments unchanged to
     * HRBaseServiceHelper.queryOne.
     */
    DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order);

    /**
     * 查询单个实体对象
     *
     * @param selectProperties 查询字段
     * @param pk               主键
     * @return
     */
    DynamicObject queryOne(String selectProperties, Object pk);

    /**
     * 单实体是否存在
     */
    boolean isExists(QFilter qFilter);

    /**
     * 保存实体
     *
     * @param dy 动态对象
     * @return
     */
    Object save(DynamicObject dy);

    /**
     * 保存实体
     *
     * @param dys 动态对象
     * @return
     */
    Object[] save(DynamicObject[] dys);

    /**
     * 物理删除实体
     *
     * @param pk
     */
    void delete(Object pk);

    /**
     * 批量物理删除实体
     *
     * @param pks
     */
    void delete(Object[] pks);

    /**
     * 根据条件进行批量删除
     *
     * @param qFilters 查询条件
     */
    int deleteByFilter(QFilter[] qFilters);

    /**
     * 列表查询
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @return 动态对象集合
     */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    /**
     * 单个查询
     *
     * @param selectFields 查询字段
     * @param pkId         ID值
     * @return 动态对象
     */
    DynamicObject queryOriginalOne(String selectFields, Object pkId);

    /**
     * 列表查询
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @return 动态对象集合
     */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys);

    /**
     * 获取缓存的动态对象集合
     *
     * @param selectProperties 查询字段
     * @param filters          查询条件
     * @return 动态对象集合
     */
    Map<Object, DynamicObject> getMapFromCache(String selectProperties, QFilter[] filters);

    /**
     * 获取缓存的单个动态对象
     *
     * @param selectProperties 查询字段
     * @param filters          查询条件
     * @return 动态对象
     */
    DynamicObject getSingleFromCache(String selectProperties, QFilter[] filters);

}
