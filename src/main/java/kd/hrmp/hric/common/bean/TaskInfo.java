/*
 * Plain bean serialized to JSON into an execution task's taskinfo by AutoGenerateExecTask and read
 * back through parseTaskInfo; holds the mid-table filter, the source table, the target entity, the
 * page size and, for sub tasks, the id range.
 */
package kd.hrmp.hric.common.bean;

import java.util.Map;

/**
 * 执行任务信息，以 JSON 存于执行任务的 taskinfo
 */
public class TaskInfo {

    private String bussinessKey;

    private String groupByKey;

    /**
     * Set on sub tasks to the first and last ids of their page; getMidRows applies the pair as an
     * inclusive range when pid > 0.
     */
    private Long startId;

    private Long endId;

    /**
     * A serialized QFilter string, parsed back with QFilter.fromSerializedString.
     */
    private String qfilter;

    private String midTableNumber;

    private String entityNumber;

    private Map<String, Long> taskMapping;

    /**
     * Null, zero or negative makes AutoGenerateExecTask use 1000.
     */
    private Integer pageSize;

    public String getBussinessKey() {
        return bussinessKey;
    }

    public void setBussinessKey(String bussinessKey) {
        this.bussinessKey = bussinessKey;
    }

    public String getGroupByKey() {
        return groupByKey;
    }

    public void setGroupByKey(String groupByKey) {
        this.groupByKey = groupByKey;
    }

    public Long getStartId() {
        return startId;
    }

    public void setStartId(Long startId) {
        this.startId = startId;
    }

    public Long getEndId() {
        return endId;
    }

    public void setEndId(Long endId) {
        this.endId = endId;
    }

    public String getQfilter() {
        return qfilter;
    }

    public void setQfilter(String qfilter) {
        this.qfilter = qfilter;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, Long> getTaskMapping() {
        return taskMapping;
    }

    public void setTaskMapping(Map<String, Long> taskMapping) {
        this.taskMapping = taskMapping;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
