/*
 * Imports and reads hric_contractinit contract annex records, with every persistence call going
 * through the entity service obtained from ServiceFactory. Most methods are a single query or
 * delegation. saveOrUpdate holds the batch logic: it detects repeated contract numbers and raises
 * the shared repeat_contract_cache flag, and matches incoming rows to stored records by contract
 * number. It then maps files from the zip entries to contract numbers, updates matched records,
 * creates the rest, and stamps each one with the batch number before saving.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IContractAnnexEntityService;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

public class ContractAnnexDomainServiceImpl implements IContractAnnexDomainService {

    private static Log LOG = LogFactory.getLog(ContractAnnexDomainServiceImpl.class);
    IContractAnnexEntityService iContractAnnexEntityService = ServiceFactory.getService(IContractAnnexEntityService.class);
    /**
     * QUERY_FIELD is used by the read queries. QUERY_ALL is used to load the records that
     * saveOrUpdate changes; it adds creator and createtime but omits errormsg, contracttype and
     * errormsg_tag.
     */
    private String QUERY_FIELD = "contractnumber,name,number,initstatus,filepath,errormsg,batchnumber,modifytime,modifier,contractid,filename,filesize,contracttype,errormsg_tag";
    private String QUERY_ALL ="number,name,initstatus,creator,modifier,createtime,modifytime,contractnumber,contractid,batchnumber,filename,filesize,filepath";

    @Override
    public DynamicObject[] getContractExistByNumbers(List<String> numberList) {
        // A record counts as existing only if its contract number is in the list and its
        // initstatus is "A".
        return iContractAnnexEntityService.query(QUERY_FIELD,
                new QFilter("contractnumber", QCP.in, numberList).and(new QFilter("initstatus", QCP.equals, "A")).toArray());
    }

    @Override
    public void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, List<String> zipParamMap) {
        List<String> contracts = resultList.stream().map(it -> ConvertUtils.toString(it.get("number"))).collect(Collectors.toList());
        // Counting occurrences finds the repeated numbers, e.g. [X, Y, X] gives [X]. A repeat only
        // causes a log entry and sets the flag; the batch still proceeds with one row per number.
        if(contracts.size() != contracts.stream().distinct().count()){
            // 检查重复
            List<String> repeatList = contracts.stream()
                    .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum))
                    .entrySet().stream()
                    .filter(e -> e.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            LOG.error("ContractAnnex repeating data {}: ", repeatList);
            // The flag is written only when the cached value is empty.
            if(HRStringUtils.isEmpty(HricCacheUtils.get("repeat_contract_cache", String.class))){
                HricCacheUtils.put("repeat_contract_cache","1");
            }
        }
        // Loads stored records for these numbers in every status, so rows imported before are
        // updated instead of duplicated.
        DynamicObject[] exists = iContractAnnexEntityService.query(QUERY_ALL, new QFilter("contractnumber", QCP.in, contracts).toArray());
        List<DynamicObject> newList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Keeps one stored record per contract number, because Collectors.toMap below throws
        // IllegalStateException on a repeated key.
        Arrays.stream(exists).filter(AttachmentUtils.distinctByKey(p -> p.getString("contractnumber")))
                .forEach(newList::add);
        Map<String, DynamicObject> existsMap = newList.stream().collect(Collectors.toMap(it -> it.getString("contractnumber") , it -> it));
        // A size difference means the store holds several records for some contract number. This
        // is logged and flagged, and the surplus records are not touched.
        if(exists.length != newList.size()){
            // 检查重复
            if(HRStringUtils.isEmpty(HricCacheUtils.get("repeat_contract_cache", String.class))){
                HricCacheUtils.put("repeat_contract_cache","1");
            }
            LOG.error("ContractAnnex repeating data 有重复数据 请检查 {}: ", exists);
        }
        List<Map<String, Object>> distinctList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Incoming rows are cut to one per number for the same toMap reason, so each contract is
        // written once.
        resultList.stream().filter(AttachmentUtils.distinctByKey(p -> p.get("number"))).forEach(distinctList::add);
        List<DynamicObject> contractList = new ArrayList<>(AppConstants.LIST_SIZE);
        List<DynamicObject> existList = new ArrayList<>(AppConstants.LIST_SIZE);
        Map<String, String> fileMap = new HashMap<>(AppConstants.MAP_SIZE);
        // Maps each contract number to "<empnumber>+<name>", the label that parseUrl receives with
        // the zip entries.
        Map<String, Object> nameAndNumberMap = distinctList.stream().collect(Collectors.toMap(it -> ConvertUtils.toString(it.get("number")),
                it -> String.join("", ConvertUtils.toString(it.get("empnumber")), "+", ConvertUtils.toString(it.get("name")))));
        // Without zip entries fileMap stays empty, so no record gets a file path or a file error.
        if (!CollectionUtils.isEmpty(zipParamMap)){
            //解析文件路径
            fileMap = AttachmentUtils.parseUrl(zipParamMap, "hric_contractinit", nameAndNumberMap);
        }
        for (Map<String, Object> map : distinctList) {
            if (existsMap.containsKey(map.get("number"))) {
                DynamicObject dynamicObject = existsMap.get(map.get("number"));
                // Status "A" is kept; any other status becomes "C".
                if(!HRStringUtils.equals(dynamicObject.getString("initstatus"), "A")){
                    dynamicObject.set("initstatus", "C");
                }
                // A mapped value other than "false" is a path. The file name is the text between
                // the last slash and the last dot, e.g. "dir/E01.pdf" gives "E01".
                if (fileMap.containsKey(map.get("number")) && !HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    String path = fileMap.get(map.get("number"));
                    dynamicObject.set("filepath", path);
                    dynamicObject.set("filename", path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.')));
                }
                // A mapped value of "false" stores an error naming the employee number and sets
                // status "B". This runs after the reset above, so "B" overrides "C".
                if (fileMap.containsKey(map.get("number")) && HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    dynamicObject.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg() , map.get("empnumber")));
                    dynamicObject.set("initstatus", "B");
                }
                // Every matched record gets the current batch number, so batch queries return
                // updated rows as well as new ones.
                dynamicObject.set("batchnumber", batchNumber);
                existList.add(dynamicObject);
                continue;
            }
            // For a new record, the incoming number fills contractnumber, empnumber fills number,
            // and protocoltype becomes contracttype. Status starts at "C", or "B" on a failed
            // name check below, and the creator is the current user.
            DynamicObject contract = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_contractinit"));
            contract.set("number", map.get("empnumber"));
            contract.set("contractnumber", map.get("number"));
            contract.set("name", map.get("name"));
            contract.set("initstatus", "C");
            contract.set("contractid", map.get("id"));
            contract.set("contracttype", map.get("protocoltype"));
            contract.set("batchnumber", batchNumber);
            contract.set("creator", UserServiceHelper.getCurrentUserId());
            if (fileMap.containsKey(map.get("number"))) {
                String path = fileMap.get(map.get("number"));
                // As for stored records, "false" marks a failed name check instead of a path.
                if (HRStringUtils.equals(path, "false")) {
                    contract.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(), map.get("empnumber")));
                    contract.set("initstatus", "B");
                } else {
                    contract.set("filepath", path);
                    contract.set("filename", path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.')));
                }
            }
            contractList.add(contract);
        }
        // New records are saved even when the list is empty; updates are saved only when there are
        // any.
        iContractAnnexEntityService.save(contractList.toArray(new DynamicObject[0]));
        if (!CollectionUtils.isEmpty(existList)) {
            iContractAnnexEntityService.save(existList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return iContractAnnexEntityService.queryCountByBatchNumber(batchNumber);
    }

    @Override
    public DynamicObject[] getDataByBatchNumber(Long batchNumber) {
        return  iContractAnnexEntityService.query(QUERY_FIELD, new QFilter("batchnumber", QCP.equals, batchNumber).toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadPicByIds(Object[] ids) {
        // Queries contract annex records, not head pictures, by id and returns QUERY_FIELD
        // columns.
        return iContractAnnexEntityService.query(QUERY_FIELD, new QFilter("id", QCP.in, ids).toArray());
    }

    @Override
    public DynamicObject[] getContractInfoByIdSet(Set<Long> idSet) {
        return iContractAnnexEntityService.query(QUERY_FIELD, new QFilter("id", QCP.in, idSet.toArray()).toArray());
    }

    @Override
    public void saveOne(DynamicObject value) {
        iContractAnnexEntityService.save(value);
    }

    @Override
    public DynamicObject[] getFailAndWaitContractInfo(Long syncPersonBatchNumber) {
        return iContractAnnexEntityService.getFailAndWaitContractInfo(syncPersonBatchNumber);
    }

    @Override
    public int getFailAndWaitContractInfoTotal(Long batchNumber) {
        return iContractAnnexEntityService.getFailAndWaitContractInfoTotal(batchNumber);
    }
}
