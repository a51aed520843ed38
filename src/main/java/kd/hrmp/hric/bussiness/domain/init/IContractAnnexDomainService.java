/*
 * Declares the domain operations for contract annex import records. They cover lookups by contract
 * number, batch number or ids, counts for a batch and for its fail-and-wait records, and saving
 * either single records or whole import batches.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IContractAnnexDomainService {
    DynamicObject[] getContractExistByNumbers(List<String> numberList);

    void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, List<String> zipParamMap);

    int queryCountByBatchNumber(Long batchNumber);

    DynamicObject[] getDataByBatchNumber(Long batchNumber);

    DynamicObject[] getPersonHeadPicByIds(Object[] ids);

    DynamicObject[] getContractInfoByIdSet(Set<Long> idSet);

    void saveOne(DynamicObject value);

    DynamicObject[] getFailAndWaitContractInfo(Long syncPersonBatchNumber);

    int getFailAndWaitContractInfoTotal(Long batchNumber);
}
