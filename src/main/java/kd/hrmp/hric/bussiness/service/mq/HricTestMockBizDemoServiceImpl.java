/*
 * Base for demo business services driven by an execution task: it loads the task's mid-table rows
 * once, turns them into plain maps or business objects through the mid-table mapping, and
 * implements the check, verify, finish and rollback steps against business data linked by each
 * row's hricbizid. Every step records per-row success or error messages in one shared
 * InitOutParam. init must run first, because every data method reads the execution task id from
 * the input parameter. Subclasses supply the actual deletion for rollback.
 */
package kd.hrmp.hric.bussiness.service.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.IInitDomainService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 业务服务示例基类：读取执行任务对应的中间表数据，按模板映射组装业务数据，
 * 提供校验、保存、核对、完成与撤销的公共处理，结果记入 InitOutParam
 */
public abstract class HricTestMockBizDemoServiceImpl implements IInitDomainService {

    private InitInParam initInParam;

    /**
     * Created once per instance, so messages from all steps run on this instance accumulate in the
     * same result.
     */
    private final InitOutParam initOutParam = new InitOutParam();

    /**
     * Set only as a side effect of loading rows in getMidRows, so code that needs it must load the
     * rows first.
     */
    private String midTableNumber;

    /**
     * Null until the first load, then reused for the life of the instance, so every step works on
     * the same rows.
     */
    private List<DynamicObject> midRows;

    @Override
    public void init(InitInParam initInParam) {
        this.initInParam = initInParam;
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    @Override
    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /**
     * 中间表数据：任务的过滤条件，子任务再限定 id 范围
     */
    protected List<DynamicObject> getMidRows() {
        if (midRows == null) {
            DynamicObject execTask = InitExecTaskServiceHelper.getExecTaskById(initInParam.getExecTaskId());
            TaskInfo taskInfo = new InitExecTaskServiceImpl().parseTaskInfo(execTask);
            midTableNumber = taskInfo.getMidTableNumber();
            QFilter qFilter = QFilter.fromSerializedString(taskInfo.getQfilter());
            // A sub task (pid > 0) narrows the filter to its own inclusive id range, e.g. startId
            // 1001 to endId 2000; the root task uses the filter alone.
            QFilter[] qFilters = execTask.getLong("pid") > 0
                    ? new QFilter[]{qFilter, new QFilter("id", ">=", taskInfo.getStartId()).and("id", "<=", taskInfo.getEndId())}
                    : qFilter.toArray();
            midRows = new ArrayList<>();
            // The query returns an array, copied into the cached list.
            for (DynamicObject row : InitMidTableServiceHelper.queryPageCollection(midTableNumber, "id", qFilters)) {
                midRows.add(row);
            }
        }
        return midRows;
    }

    /**
     * data: one map per mid-table row, field name to value.
     */
    public Map<String, Object> getInfoWithMap() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : getMidRows()) {
            Map<String, Object> rowMap = new HashMap<>();
            // Every property of the row's type becomes a key, so the map mirrors the whole row.
            row.getDataEntityType().getProperties().forEach(p -> rowMap.put(p.getName(), row.get(p.getName())));
            data.add(rowMap);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    /**
     * data: one business object per mid-table row, filled through the template mapping and keeping
     * the row's hricbizid as its id; idmapping: business id to the row ids it was built from.
     */
    public Map<String, Object> getInfoWithDynamicObject() {
        List<DynamicObject> rows = getMidRows();
        // Called after getMidRows on purpose, since that call is what sets midTableNumber.
        Map<String, String> mapping = InitMidTableServiceHelper.getMidTableAndEntityMappingWithoutName(midTableNumber);
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(initInParam.getEntityNumber());
        List<DynamicObject> data = new ArrayList<>();
        HashMap<Long, HashSet<Long>> idMapping = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject dy = new DynamicObject(entityType);
            String bizId = row.getString("hricbizid");
            // A row without hricbizid gets a freshly generated id; a non-empty value must parse as
            // a long or parseLong throws.
            long id = HRStringUtils.isNotEmpty(bizId) ? Long.parseLong(bizId) : ID.genLongId();
            dy.set("id", id);
            mapping.forEach((alias, path) -> {
                // The entity field is the part after the first dot, e.g. path "entity.number"
                // gives "number"; a path without a dot is used whole, since indexOf returns -1 and
                // -1 + 1 is 0.
                String field = path.substring(path.indexOf('.') + 1);
                // Mapping entries naming no property of the entity are skipped rather than failing
                // the set.
                if (entityType.findProperty(field) != null) {
                    dy.set(field, row.get(alias));
                }
            });
            data.add(dy);
            // Two rows sharing one hricbizid yield two objects with the same id, and idmapping
            // collects both row ids under it.
            idMapping.computeIfAbsent(id, key -> new HashSet<>()).add(row.getLong("id"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("idmapping", idMapping);
        return result;
    }

    /**
     * New business data starts disabled; changeSuccessStatus enables it.
     */
    protected void setInitDefalutValue(List<DynamicObject> dataList) {
        for (DynamicObject dy : dataList) {
            // Only sets the flag when the entity has it and it is still unset, so an explicit
            // value is kept.
            if (dy.getDataEntityType().findProperty("enable") != null && dy.get("enable") == null) {
                dy.set("enable", "0");
            }
        }
    }

    /**
     * 公共校验：已关联的业务数据必须存在
     */
    public void validate() {
        checkBizDataExists();
    }

    /**
     * 公共保存前处理：无
     */
    public void save() {
    }

    /**
     * 核对：已关联的业务数据存在即通过
     */
    public void verify() {
        Map<Long, DynamicObject> bizDataMap = checkBizDataExists();
        // The map is keyed by mid-table row id, so only rows whose business data was found get a
        // success message; missing ones already got an error, and rows without hricbizid get
        // neither.
        getMidRows().stream().filter(row -> bizDataMap.containsKey(row.getLong("id")))
                .forEach(row -> initOutParam.addSuccessMsg(row.getLong("id"), row.getString("hricbizid"), ""));
    }

    /**
     * 完成：启用已关联的业务数据
     */
    public void changeSuccessStatus() {
        Map<Long, DynamicObject> bizDataMap = checkBizDataExists();
        for (Map.Entry<Long, DynamicObject> entry : bizDataMap.entrySet()) {
            DynamicObject bizData = entry.getValue();
            if (bizData.getDataEntityType().findProperty("enable") != null) {
                // Enables the record, the counterpart of the "0" default set in
                // setInitDefalutValue.
                bizData.set("enable", "1");
            }
            initOutParam.addSuccessMsg(entry.getKey(), bizData.getString("id"), "");
        }
        // All found records are saved in one call after the messages are added.
        new HRBaseServiceHelper(initInParam.getEntityNumber()).save(bizDataMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 撤销：删除所选数据已生成的业务数据
     */
    public void rollback() {
        rollbackSelectedData();
        // Every loaded row is reported as successful with an empty business id, whether or not it
        // had hricbizid.
        getMidRows().forEach(row -> initOutParam.addSuccessMsg(row.getLong("id"), "", ""));
    }

    /**
     * Subclasses delete the business data, and can build their filter with
     * getRollbackSelectedQFilters.
     */
    protected abstract void rollbackSelectedData();

    protected QFilter[] getRollbackSelectedQFilters() {
        // Rows without hricbizid are skipped; a non-numeric value makes Long.valueOf throw.
        List<Long> bizIdList = getMidRows().stream().map(row -> row.getString("hricbizid"))
                .filter(HRStringUtils::isNotEmpty).map(Long::valueOf).collect(Collectors.toList());
        return new QFilter("id", "in", bizIdList).toArray();
    }

    /**
     * Rows whose hricbizid names no business data get an error; the others are returned by row id.
     */
    private Map<Long, DynamicObject> checkBizDataExists() {
        // Keyed by mid-table row id, not by business id.
        Map<Long, DynamicObject> bizDataMap = new HashMap<>();
        HRBaseServiceHelper bizHelper = new HRBaseServiceHelper(initInParam.getEntityNumber());
        for (DynamicObject row : getMidRows()) {
            String bizId = row.getString("hricbizid");
            // Unlinked rows are passed over silently, with neither an error nor an entry.
            if (HRStringUtils.isEmpty(bizId)) {
                continue;
            }
            // One query per linked row.
            DynamicObject bizData = bizHelper.queryOne("id", Long.valueOf(bizId));
            if (Objects.isNull(bizData)) {
                initOutParam.addErrorMsg(row.getLong("id"), String.format("业务数据%s不存在", bizId));
            } else {
                bizDataMap.put(row.getLong("id"), bizData);
            }
        }
        return bizDataMap;
    }
}
