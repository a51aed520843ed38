/*
 * Declares the domain operations for person head picture import records, mirroring the contract
 * annex service. They cover lookups by ids, numbers or batch number, counts for a batch and for
 * its fail-and-wait records, and saving either single records or whole import batches.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPersonHeadPicDomainService {
    DynamicObject[] getPersonHeadPicByIds(Object[] ids);

    DynamicObject[] getPersonHeadPicByIdSet(Set<Long> idSet);

    DynamicObject[] getPersonHeadExistByNumbers(List<String> personHeadNumbers);

    DynamicObject[] getFailAndWaitPersonHeadPicInfo(Long syncPersonBatchNumber);

    int getFailAndWaitPersonHeadPicInfoTotal(Long syncPersonBatchNumber);

    void saveOne(DynamicObject value);

    int queryCountByBatchNumber(Long batchNumber);

    void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, List<String> zipParamMap);

    DynamicObject[] getDataByBatchNumber(Long batchNumber);
}
