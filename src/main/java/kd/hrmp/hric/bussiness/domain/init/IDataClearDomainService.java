/*
 * Declares the clear entry points (one plan object, plans by id, or all plans) plus log cleanup,
 * schedule text and cached strategy text.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据清理领域服务：执行清理方案、维护清理日志与策略文案
 */
public interface IDataClearDomainService {

    void clear(DynamicObject dataClearObj);

    void clear(List<Long> dataClearIdList);

    void clearAll();

    /**
     * 方案分录删除后，删除其对应的清理日志
     */
    void deleteDataClearLog(DynamicObject entryEntity);

    String getSchTxtDesc();

    String getDataClearStrategy(Long id);

    void clearStrategyCache();
}
