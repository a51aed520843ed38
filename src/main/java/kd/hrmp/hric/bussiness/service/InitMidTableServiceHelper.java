/*
 * Reads and checks the rows of initialization intermediate tables. It loads entity rows and base
 * data records, adding extra filters to base data lookups from a JSON parameter or from the
 * history model. It builds a map from template tree entries to column aliases, counts rows per
 * init status, and finds rows that duplicate the configured unique columns. Base data lookups go
 * through loadBaseDataFromDB or its variants and then buildHisQFilter. The duplicate check goes
 * queryUniqueFieldGroup → assembleUniqueVerifySql → getQueryUniqueGroupSql, which builds raw SQL
 * run on the "hmp" route. Every member is static and no state is shared between calls.
 */
package kd.hrmp.hric.bussiness.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeProcessingStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.PredicateContainer;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * Stateless static helper; nothing needs to be set up before calling its methods.
 */
public class InitMidTableServiceHelper {
    private static final Log LOG = LogFactory.getLog(InitMidTableServiceHelper.class);
    /**
     * The first placeholder is the physical table name and the second is a WHERE clause; the query
     * yields one row per distinct finitstatus value with its row count.
     */
    private static final String QUERY_OPERATE_GROUPBY_COUNT_SQL = "select finitstatus,count(1) count from %s where %s group by finitstatus";
    /**
     * The placeholders are select list, FROM clause, WHERE clause and GROUP BY list; HAVING
     * count(1) > 1 keeps only value combinations that occur more than once.
     */
    private static final String QUERY_UNIQUE_GROUP_SQL = "select %s from %s where %s group by %s  having count(1) > 1";
    /**
     * The first placeholder is the grouping subquery, aliased tmp; the second is a join clause
     * that must introduce alias t; the third is the task id. Only rows with finitstatus 'A' are
     * returned.
     */
    private static final String QUERY_UNIQUE_ID_SQL = "select t.fid from (%s) tmp %s where fhrictaskid = %s and finitstatus = 'A'";
    /**
     * Separator used to chain the per-column ON conditions.
     */
    private static final String AND = " and ";

    /**
     * The select list comes from the entity's page field list, and results are ordered by id.
     */
    public static DynamicObject[] queryPageCollection(String entityCode, QFilter[] qFilters) {
        return BusinessDataServiceHelper.load(entityCode, HricDynamicObjectUtils.getFieldByPage(entityCode), qFilters, "id");
    }

    /**
     * Ordering by id gives consistent page boundaries when the same filter is paged across several
     * calls.
     */
    public static DynamicObject[] queryPageCollection(String entityCode, String selectProperties, QFilter[] qFilters, int pageIndex, int pageSize) {
        return BusinessDataServiceHelper.load(entityCode, selectProperties, qFilters, "id", pageIndex, pageSize);
    }

    public static DynamicObject[] queryPageCollection(String entityCode, String selectProperties, QFilter[] qFilters) {
        return BusinessDataServiceHelper.load(entityCode, selectProperties, qFilters, "id");
    }

    /**
     * Counts rows matching all filters, with no loading of the rows.
     */
    public static int queryCount(String entityCode, QFilter[] qFilters) {
        return new HRBaseServiceHelper(entityCode).count(entityCode, qFilters);
    }

    /**
     * Matches fieldValSet against the caller-chosen importProp and passes the caller's JSON to
     * buildHisQFilter instead of reading the parameter. An empty result gives an empty list, never
     * null.
     */
    public static List<DynamicObject> loadBaseDataFromDBByImportProp(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties, String importProp, String json) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        QFilter searchFilter = new QFilter(importProp, "in", fieldValSet);
        DynamicObject[] dys = serviceHelper.query(selectedProperties, buildHisQFilter(entityCode, fieldName, entityType, searchFilter, json).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    /**
     * Runs two lookups, first by number and then by name, and adds name matches only when their id
     * is not already present. For example, if the values match id 5 by number and ids 5 and 7 by
     * name, the result is [5, 7] with the number match first. selectedProperties must include id
     * for this de-duplication to work.
     */
    public static List<DynamicObject> loadBaseDataFromDB(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties) {
        List<DynamicObject> dyList = Lists.newArrayList();
        dyList.addAll(loadBaseDataFromDBByType(entityType, fieldValSet, fieldName, entityCode, selectedProperties, "number"));
        Set<Object> keySet = dyList.stream().map(it -> it.get("id")).collect(Collectors.toSet());
        List<DynamicObject> nameDyList = loadBaseDataFromDBByType(entityType, fieldValSet, fieldName, entityCode, selectedProperties, "name");
        for (DynamicObject dynamicObject : nameDyList) {
            if (!keySet.contains(dynamicObject.get("id"))) {
                dyList.add(dynamicObject);
            }
        }
        return dyList;
    }

    /**
     * A null type gives an empty list at once. The entity must be base data, or the cast below
     * throws.
     */
    public static List<DynamicObject> loadBaseDataFromDBByType(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties, String type) {
        if (type == null) {
            return Lists.newArrayList();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityType);
        QFilter searchFilter = new QFilter(type, "in", fieldValSet);
        // When the entity does not have both number and name (per entityContainsNumberAndName),
        // the filter is rebuilt on the entity's own number property, or on its name property if
        // there is none. In that case type is ignored, so both calls from loadBaseDataFromDB use
        // the same filter.
        if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
            // 基础资料
            String numberProperty = dataEntityType.getNumberProperty();
            if (HRStringUtils.isNotEmpty(numberProperty)) {
                searchFilter = new QFilter(numberProperty, "in", fieldValSet);
            } else {
                searchFilter = new QFilter(dataEntityType.getNameProperty(), "in", fieldValSet);
            }
        }
        // The filter parameter is read on every call. A missing value becomes an empty string,
        // which makes buildHisQFilter skip the JSON branch.
        String json = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hrpi_filter_field")).orElseGet(() ->"");
        DynamicObject[] dys = serviceHelper.query(selectedProperties, buildHisQFilter(entityCode, fieldName, entityType, searchFilter, json).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    /**
     * The field must be a BasedataProp or MulBasedataProp; a missing field or any other property
     * type ends in an exception at the cast or at toString below.
     */
    public static List<DynamicObject> loadBaseDataFromDBWithRefProp(String entityType, Set<String> fieldValSet, String fieldName, String entityCode) {
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityCode).findProperty(fieldName);
        IDataEntityType relField = null;
        if (property instanceof BasedataProp) {
           relField = ((BasedataProp) property).getComplexType();
        } else {
           relField = ((MulBasedataProp) property).getComplexType();
        }
        String relFieldStr=relField.toString();
        // Takes the text between the first '[' and the last ']' of the referenced type's string
        // form. For example, "x[number,name]" yields "number,name", and id is appended so the
        // de-duplication in loadBaseDataFromDB can read it.
        String searchField = relFieldStr.substring(relFieldStr.indexOf('[')+1, relFieldStr.lastIndexOf(']'));
        return loadBaseDataFromDB(entityType, fieldValSet, fieldName, entityCode, searchField + ",id");
    }

    /**
     * Adds extra conditions to defaultQFilter. A JSON object whose keys are entity type numbers
     * and whose values are filter expressions takes precedence. Otherwise the history model's
     * import filter for entityCode's field is used. If neither applies, the filter is returned
     * unchanged.
     */
    private static QFilter buildHisQFilter(String entityCode, String fieldName, String entityType, QFilter defaultQFilter, String json) {
        try {
            // 如果匹配到参数配置，走配置过滤；如果未匹配到配置，走主数据过滤规则
            if (HRStringUtils.isNotEmpty(json)) {
                JSONObject jsonObject = JSONObject.parseObject(json);
                Set<String> filedSet = jsonObject.keySet();
                // Only an exact key match on entityType uses the configured filter; other keys in
                // the JSON are ignored.
                if (filedSet.contains(entityType)) {
                    String filter = jsonObject.getString(entityType);
                    return defaultQFilter.and(QFilter.of(filter));
                }
            }


            // Used only when the JSON parameter is empty or has no entry for this entity type.
            HisInitReturnBo hisInitReturnBo = HisModelController.getInstance()
                .buildImportFilter(entityCode, fieldName, entityType);
            if (Objects.nonNull(hisInitReturnBo) && Objects.nonNull(hisInitReturnBo.getqFilter())) {
                LOG.info("importbo filter, {}", hisInitReturnBo.getqFilter());
                return defaultQFilter.and(hisInitReturnBo.getqFilter());
            }
        } catch (Exception ex) {
            LOG.error("his error", ex);
        }
        return defaultQFilter;
    }

    /**
     * Writes the given, already modified rows back in one batch update against entityCode.
     */
    public static void updateMidForDisuse(List<DynamicObject> midList, String entityCode) {
        new HRBaseServiceHelper(entityCode).update(midList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新状态、回显信息
     *
     * @param midTableNumber
     * @param taskId
     * @param passed
     * @param execTaskCallbackBo
     */
    public static boolean updateBizTableStatusForSignTask(String midTableNumber, Long taskId, boolean passed,
                                                       ExecTaskCallbackBo execTaskCallbackBo) {
        // The outcome flag picks the handler; both receive the same task, table and callback data,
        // and the handler's result is returned.
        MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(taskId, midTableNumber, execTaskCallbackBo);
        if (passed) {
            return new ChangeValidatedStatusHandle(midTableHandleInfo).handle();
        } else {
            return new ChangeProcessingStatusHandle(midTableHandleInfo).handle();
        }
    }

    /**
     * 获取对应映射关系，将value置为key，key为excel头列名，value为字段名
     */
    public static Map<String, String> getMidTableAndEntityMappingWithoutName(String midTableNumber) {
        // Builds the map without the extra name entries and inverts it, so keys become column
        // aliases and values become field paths. The inversion is possible because BiMap values
        // are unique.
        return getMidTableAndEntityMapping(midTableNumber, false).inverse();
    }

    /**
     * 获取对应映射关系，将key置为key，value为excel中头列名
     */
    public static Map<String, String> getMidTableAndEntityMapping(String midTableNumber) {
        return getMidTableAndEntityMapping(midTableNumber, true);
    }

    /**
     * 获取对应映射关系，将key置为key，value为excel中头列名
     */
    private static BiMap<String, String> getMidTableAndEntityMapping(String midTableNumber, boolean containsBasedataName) {
        // A BiMap rejects a value already bound to another key, so two imported entries with the
        // same alias make put throw IllegalArgumentException.
        BiMap<String, String> mapping = HashBiMap.create();
        StringBuilder fields = new StringBuilder();
        // pid is added to the page fields because buildParentMap needs each entry's parent id.
        fields.append(HricDynamicObjectUtils.getFieldByPage("hric_initinducttp")).append(",").append("pid");
        DynamicObject tempObject = InitTemplateServiceHelper.getInitTemplateByMidNumber(fields.toString(), midTableNumber);
        // 获取子分录
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");
        Map<Long, String> entityCodeMap = new HashMap<>(AppConstants.MAP_SIZE);
        // 获取entityCode
        PredicateContainer<DynamicObject> entityCodePredicate = getEntityCodePredicate();
        // Maps each entry id to the id of its head entry, so the entity code can be found below.
        Map<Long, Long> parentIdMap = buildParentMap(dynamicObjectCollection, entityCodePredicate);
        // Records head entry id → its entitynumber, which serves as the entity code prefix of
        // mapping keys.
        dynamicObjectCollection.forEach(it -> {
            if (entityCodePredicate.allMatch(it)) {
                entityCodeMap.put(it.getLong("id"), it.getString("entitynumber"));
            }
        });
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 判断是否引入了字段
            if (dynamicObject.getBoolean("isimport")) {
                // Only entries flagged isimport produce mapping entries; the prefix is the entity
                // code of the entry's head.
                addMappingInfo(mapping, entityCodeMap.get(parentIdMap.get(dynamicObject.getLong("id"))), dynamicObject, containsBasedataName);
            }
        }
        return mapping;
    }

    /**
     * Finds each entry's head by looking at most two levels up, and maps each head to itself. For
     * example, head 1, child 2 (pid 1) and grandchild 3 (pid 2) give {1→1, 2→1, 3→1}; an entry 4
     * with pid 3 is left out.
     */
    private static Map<Long, Long> buildParentMap(DynamicObjectCollection dynamicObjectCollection, PredicateContainer<DynamicObject> entityCodePredicate) {
        Map<Long, Long> map = new HashMap<>(AppConstants.MAP_SIZE);
        // 表头set
        Set<Long> parentIdSet = dynamicObjectCollection.stream().filter(it -> {
            return entityCodePredicate.allMatch(it);
        }).map(it -> {
            return it.getLong("id");
        }).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two entries share an id.
        Map<Long, DynamicObject> dynMap = dynamicObjectCollection.stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> it));
        dynamicObjectCollection.forEach(it -> {
            if (parentIdSet.contains(it.getLong("pid"))) {
                map.put(it.getLong("id"), it.getLong("pid"));
            } else {
                DynamicObject dyn = dynMap.get(it.getLong("pid"));
                if (null != dyn && parentIdSet.contains(dyn.getLong("pid"))) {
                    map.put(it.getLong("id"), dyn.getLong("pid"));
                }
            }
            // Runs after the parent checks so a head always maps to its own id.
            if (parentIdSet.contains(it.getLong("id"))) {
                map.put(it.getLong("id"), it.getLong("id"));
            }
        });
        return map;
    }

    /**
     * allMatch requires all three appended conditions to hold.
     */
    private static PredicateContainer<DynamicObject> getEntityCodePredicate() {
        PredicateContainer<DynamicObject> entityCodeContainer = PredicateContainer.getInstance();
        entityCodeContainer.append(dy -> dy.getBoolean("istablehead")).append(dy -> !"billhead".equals(dy.getString("entitynumber"))).append(dy -> !"billentry".equals(dy.getString("entitynumber")));
        return entityCodeContainer;
    }

    /**
     * The key is entityCode.entityNumber, with the import property appended when one is set. For
     * example, code "emp", field "gender", importprop "number" and alias "C" give
     * "emp.gender.number"→"C", plus "emp.gender.name"→"Ca" when names are included. An importprop
     * of "name" maps only the name key.
     */
    private static void addMappingInfo(Map<String, String> mapping, String entityCode, DynamicObject dynamicObject, boolean containsBaseDataName) {
        String entityNumber = dynamicObject.getString("entitynumber");
        String alias = dynamicObject.getString("numberalias");
        String importProp = dynamicObject.getString("importprop");
        String key = entityCode + "." + entityNumber;
        if (HRStringUtils.isEmpty(importProp)) {
            mapping.put(key, alias);
        } else if ("number".equals(importProp)) {
            mapping.put(key + "." + "number", alias);
            if (containsBaseDataName) {
                mapping.put(key + "." + "name", alias + "a");
            }
        } else if (HRStringUtils.equals("name", importProp)) {
            mapping.put(key + "." + "name", alias);
        } else {
            mapping.put(key + "." + importProp, alias);
        }
    }

    /**
     * Returns the unique-string aliases whose entry sits directly under a billhead entry. Only the
     * direct parent is checked, not deeper ancestors.
     */
    public static Set<String> getBillHeadNumberAlias(String midTableNumber) {
        DynamicObject tempObject = InitTemplateServiceHelper.getInitTemplateByMidNumber("number, intermediatetable, uniquestring, entitynumber, groupfield, pid, numberalias", midTableNumber);
        // 获取子分录
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");
        // Entries without an alias are skipped; if an alias repeats, the first entry's pid is
        // kept.
        Map<String, Long> aliasPidMap = dynamicObjectCollection.stream().filter(it -> {
                    return HRStringUtils.isNotEmpty(it.getString("numberalias"));
                })
                .collect(Collectors.toMap(it -> {
                    return it.getString("numberalias");
                }, it -> {
                    return it.getLong("pid");
                }, (o1, o2) -> o1));
        Set<Long> billHeadSet = dynamicObjectCollection.stream().filter(it -> "billhead".equals(it.getString("entitynumber"))).map(it -> it.getLong("id")).collect(Collectors.toSet());
        String unionStr = tempObject.getString("uniquestring");
        //中间表唯一的字段
        List<String> unionList = Splitter.on(",").trimResults().splitToList(unionStr);
        return unionList.stream().filter(it -> {
            return billHeadSet.contains(aliasPidMap.get(it));
        }).collect(Collectors.toSet());
    }

    /**
     * Status values with no rows are absent from the map rather than mapped to zero. The table
     * name comes from the entity's alias, and the WHERE clause is generated from the filter.
     */
    public static Map<String, Long> queryCountGroupByStatus(String midTableNumber, QFilter qFilter) {
        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(midTableNumber);
        return HRDBUtil.query(DBRoute.of("hmp"), String.format(QUERY_OPERATE_GROUPBY_COUNT_SQL, entityType.getAlias(), QFilterUtils.getFilterSql(qFilter, midTableNumber)), new Object[0], rs -> {
            Map<String, Long> result = Maps.newHashMapWithExpectedSize(2);
            while (rs.next()) {
                result.put(rs.getString("finitstatus"), rs.getLong("count"));
            }
            return result;
        });
    }

    /**
     * Returns the fids of this task's rows with status 'A' whose unique column values also occur
     * in at least one other row passing the filter. uniqueFieldsInDB is a comma-separated list of
     * column names, and mulLangFieldInDBSet names those stored in the language table. If either
     * unique field string is empty, an empty set is returned and no query runs.
     */
    public static Set<Long> queryUniqueFieldGroup(Set<String> mulLangFieldInDBSet, String uniqueFields, String uniqueFieldsInDB, String midTableNumber,
                                                  Long taskId, QFilter notEmptyQFilter) {
        // The same set is filled inside the result handler and returned from it.
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(uniqueFields) || HRStringUtils.isEmpty(uniqueFieldsInDB)) {
            return resultSet;
        }

        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(midTableNumber);
        String uniqueVerifySql = assembleUniqueVerifySql(mulLangFieldInDBSet, uniqueFieldsInDB, midTableNumber,
                taskId, entityType.getAlias(), notEmptyQFilter);
        // The language table join of the grouping takes the request language as its one parameter.
        Object[] params = CollectionUtils.isEmpty(mulLangFieldInDBSet) ? new Object[0] : new Object[]{RequestContext.get().getLang().toString()};
        return HRDBUtil.query(DBRoute.of("hmp"), uniqueVerifySql, params, rs -> {
            while (rs.next()) {
                resultSet.add(rs.getLong("fid"));
            }
            return resultSet;
        });
    }

    /**
     * 组装唯一性检查sql
     */
    private static String assembleUniqueVerifySql(Set<String> mulLangFieldInDBSet, String uniqueFieldsInDB, String midTableNumber,
                                                  Long taskID, String midTable, QFilter notEmptyQFilter) {
        // Groups are counted only over rows of this task in a success status that also pass
        // notEmptyQFilter.
        QFilter qFilter = getQFilter(taskID, notEmptyQFilter);
        String uniqueVerifyFormatSql;
        // With no multilingual columns, each unique column is matched directly on the main table.
        // For example, with fields "fa,fb" and task 5 the SQL is: select t.fid from (select fa,fb
        // from T where … group by fa,fb having count(1) > 1) tmp join T t on t.fa = tmp.fa and
        // t.fb = tmp.fb where fhrictaskid = 5 and finitstatus = 'A'.
        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            String conditionTplSql = "t.%s = tmp.%s";
            String onConditionSql = Arrays.stream(uniqueFieldsInDB.split(","))
                    .map(field -> String.format(conditionTplSql, field, field))
                    .collect(Collectors.joining(AND));
            uniqueVerifyFormatSql = String.format(QUERY_UNIQUE_ID_SQL,
                    getQueryUniqueGroupSql(uniqueFieldsInDB, mulLangFieldInDBSet, midTable,
                            QFilterUtils.getFilterSql(qFilter, midTableNumber)),
                    "join " + midTable + " t on " + onConditionSql, taskID);
        } else {
            // Multilingual columns are matched in the _l table, limited to the current request
            // language, and plain columns are matched on the main table row of that language row.
            // When every unique column is multilingual, the main table is joined by fid alone.
            Set<String> notMulLangFieldSet = Arrays.stream(uniqueFieldsInDB.split(","))
                    .filter(field -> !mulLangFieldInDBSet.contains(field))
                    .collect(Collectors.toSet());
            StringBuilder joinSqlBuilder = new StringBuilder();
            String mulLangJoinOnSql = mulLangFieldInDBSet.stream()
                    .map(field -> String.format("t1.%s = tmp.%s", field, field)).collect(Collectors.joining(AND));
            joinSqlBuilder
                    .append(String.format("left join %s t1 on t1.flocaleid = '%s' and %s", midTable + "_l",
                            RequestContext.get().getLang().toString(), mulLangJoinOnSql));
            if (CollectionUtils.isEmpty(notMulLangFieldSet)) {
                joinSqlBuilder.append(String.format(" join %s t on t.fid = t1.fid ", midTable));
            } else {
                String midTableOnSql = notMulLangFieldSet.stream().map(field -> String.format("t.%s = tmp.%s", field, field))
                        .collect(Collectors.joining(AND));
                joinSqlBuilder.append(String.format(" join %s t on t.fid = t1.fid and %s ", midTable, midTableOnSql));
            }
            uniqueVerifyFormatSql = String.format(QUERY_UNIQUE_ID_SQL,
                    getQueryUniqueGroupSql(uniqueFieldsInDB, mulLangFieldInDBSet, midTable,
                            QFilterUtils.getFilterSql(qFilter, midTableNumber)),
                    joinSqlBuilder.toString(), taskID);
        }
        return uniqueVerifyFormatSql;
    }

    /**
     * The status set collects the success status of six operations; using a set removes duplicates
     * if operations share a status.
     */
    private static QFilter getQFilter(Long taskID, QFilter notEmptyQFilter) {
        //初始化校验失败不抽到唯一校验数据
        String[] successStatus = new String[]{OperateEnum.INITIMPORTDATA.getSuccessStatus(), OperateEnum.INITCHECK.getSuccessStatus(),
                OperateEnum.CHECK.getSuccessStatus(), OperateEnum.SYNC.getSuccessStatus(), OperateEnum.VERIFY.getSuccessStatus(),
                OperateEnum.FINISH.getSuccessStatus()};
        return new QFilter("hrictaskid", "=", taskID).and(new QFilter("initstatus", "in", Arrays.stream(successStatus).collect(Collectors.toSet())))
                .and(notEmptyQFilter);
    }

    /**
     * @return 根据是否多语言组织唯一校验sql
     */
    private static String getQueryUniqueGroupSql(String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet, String midTable, String filterSql) {
        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            return String.format(QUERY_UNIQUE_GROUP_SQL, uniqueFieldsInDB, midTable, filterSql, uniqueFieldsInDB);
        }
        String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(","))
                .map(field -> getTablePrefix(field, mulLangFieldInDBSet) + field + " " + field).collect(Collectors.joining(","));
        // Only the request language's row is joined, so a row localized in several languages counts
        // once.
        String fromSql = String.format("%s t left join %s t1 on t.fid = t1.fid and t1.flocaleid = ?", midTable, midTable + "_l");
        String groupByFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> getTablePrefix(field, mulLangFieldInDBSet) + field).collect(Collectors.joining(","));
        return String.format(QUERY_UNIQUE_GROUP_SQL, selectFieldSql, fromSql, filterSql, groupByFieldSql);
    }

    /**
     * t1 is the language table alias and t is the main table alias, matching the FROM clause built
     * above.
     */
    private static String getTablePrefix(String field, Set<String> mulLangFieldInDBSet) {
        if (mulLangFieldInDBSet.contains(field)) {
            return "t1.";
        }
        return "t.";
    }

}
