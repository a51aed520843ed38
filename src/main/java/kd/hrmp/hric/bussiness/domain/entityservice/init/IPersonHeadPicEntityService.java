/*
 * Adds batch-number reads and counts for employee photo initialization records to the base entity
 * contract.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * <p>
 * 员工照片初始化分页查询数据
 */

public interface IPersonHeadPicEntityService extends IBaseEntityService {

    DynamicObject[] getFailAndWaitPersonHeadPicInfo(Long batchNumber);

    /**
     * Counts the rows the listing above selects, without its cap.
     */
    int getFailAndWaitPersonHeadPicInfoTotal(Long batchNumber);

    int queryCountByBatchNumber(Long batchNumber);

}
