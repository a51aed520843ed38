/*
 * Extends the base entity contract with batch-number reads and counts over contract initialization
 * records.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 合同信息初始化实体服务
 */
public interface IContractAnnexEntityService extends IBaseEntityService {

    /**
     * 根据批次号查询该次迁移合同信息总数
     *
     * @param syncBatchNumber
     * @return
     */
    int queryCountByBatchNumber(Long syncBatchNumber);

    /**
     * Returns a batch's records whose status is in the fail-and-wait set, capped at a configured
     * row count.
     */
    DynamicObject[] getFailAndWaitContractInfo(Long syncPersonBatchNumber);

    /**
     * Counts those same records, with no cap.
     */
    int getFailAndWaitContractInfoTotal(Long batchNumber);
}
