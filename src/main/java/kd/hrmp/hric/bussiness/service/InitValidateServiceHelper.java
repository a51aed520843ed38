/*
 * Reads the unique fields from the task's business key, asks InitMidTableServiceHelper for
 * duplicate row ids in the batch, then writes a fail or success status to each row in the task's
 * filter, saves the rows, and finishes every task in taskDyList.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.base.Splitter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 初始化校验：任务内数据按模板唯一字段查重，重复的置为校验失败，其余置为校验成功，然后结束任务
 */
public class InitValidateServiceHelper {

    public static void executeExecTask(Long batchNumber, TaskInfo taskInfo, List<DynamicObject> taskDyList) {
        String midTableNumber = taskInfo.getMidTableNumber();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        // The business key is a "|"-separated field list, so "number|name" gives [number, name]; a
        // null key yields an empty list and a null not-empty filter.
        List<String> uniqueFields = Splitter.on('|').omitEmptyStrings().splitToList(
                taskInfo.getBussinessKey() == null ? "" : taskInfo.getBussinessKey());
        List<DynamicProperty> uniqueProps = uniqueFields.stream().map(entityType::findProperty).collect(Collectors.toList());
        // Localized unique fields are passed by their database alias as a separate set to the
        // duplicate query.
        Set<String> mulLangFieldInDBSet = uniqueProps.stream().filter(DynamicProperty::isLocalized)
                .map(DynamicProperty::getAlias).collect(Collectors.toSet());
        QFilter notEmptyQFilter = null;
        // Each unique field must be non-empty for a row to take part, e.g. number<>'' and
        // name<>''.
        for (String field : uniqueFields) {
            QFilter notEmpty = new QFilter(field, "<>", "");
            notEmptyQFilter = notEmptyQFilter == null ? notEmpty : notEmptyQFilter.and(notEmpty);
        }
        Set<Long> repeatIdSet = InitMidTableServiceHelper.queryUniqueFieldGroup(mulLangFieldInDBSet, String.join(",", uniqueFields),
                uniqueProps.stream().map(DynamicProperty::getAlias).collect(Collectors.joining(",")), midTableNumber,
                batchNumber, notEmptyQFilter);

        DynamicObject[] rows = InitMidTableServiceHelper.queryPageCollection(midTableNumber, "initstatus, initerrormsg",
                QFilter.fromSerializedString(taskInfo.getQfilter()).toArray());
        for (DynamicObject row : rows) {
            boolean repeat = repeatIdSet.contains(row.getLong("id"));
            // Rows in the task's filter but not in repeatIdSet get the success status and an empty
            // message, clearing any earlier error.
            row.set("initstatus", repeat ? OperateEnum.INITCHECK.getFailStatus() : OperateEnum.INITCHECK.getSuccessStatus());
            row.set("initerrormsg", repeat ? String.format("唯一字段(%s)重复", String.join(",", uniqueFields)) : "");
        }
        new HRBaseServiceHelper(midTableNumber).save(rows);
        // Tasks are finished only after the rows have been saved.
        taskDyList.forEach(task -> InitExecTaskServiceHelper.finishTaskStatus(task.getLong("id")));
    }
}
