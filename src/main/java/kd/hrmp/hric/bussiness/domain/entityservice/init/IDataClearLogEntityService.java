/*
 * Declares reads and deletes of data clear logs, keyed by the plan they record.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 数据清理日志实体服务
 */
public interface IDataClearLogEntityService extends IBaseEntityService {

    /**
     * Every log recorded for the given plan id.
     */
    DynamicObject[] queryByDataClearId(Long dataClearId);

    /**
     * 按日志 id 删除日志及其分录
     */
    void deleteLogByEntryEntityIdList(List<Long> logIdList);
}
