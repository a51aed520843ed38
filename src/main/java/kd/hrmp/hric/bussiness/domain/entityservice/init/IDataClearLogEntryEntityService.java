package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 数据清理日志分录实体服务
 */
public interface IDataClearLogEntryEntityService extends IBaseEntityService {

    /**
     * 删除方案分录对应的日志分录
     */
    void deleteByDataClearEntryIdList(List<Long> dataClearEntryIdList);
}
