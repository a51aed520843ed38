/*
 * Imports and reads hric_perheadpicinit head picture records through the entity service obtained
 * from ServiceFactory, in the manner of ContractAnnexDomainServiceImpl. saveOrUpdate matches the
 * incoming persons to stored records by number, maps zip files to person numbers, updates matched
 * records, creates the rest, and stamps each one with the batch number before saving.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPersonHeadPicEntityService;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;

public class PersonHeadPicDomainServiceImpl implements IPersonHeadPicDomainService {

    /**
     * Every read and save in this class goes through this one instance.
     */
    IPersonHeadPicEntityService iPersonHeadPicEntityService = ServiceFactory.getService(IPersonHeadPicEntityService.class);

    /**
     * Field list shared by all queries here; it includes initstatus and filepath, which
     * saveOrUpdate reads and overwrites on existing records.
     */
    private String QUERY_FIELD = "name,number,initstatus,filepath,errormsg,errormsg_tag,batchnumber,modifytime,modifier";

    @Override
    public DynamicObject[] getPersonHeadPicByIds(Object[] ids) {
        // getPersonHeadPicByIdSet passes its ids through here as an Object array for the in
        // filter.
        return iPersonHeadPicEntityService.query(QUERY_FIELD, new QFilter("id", QCP.in, ids).toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadPicByIdSet(Set<Long> idSet) {
        return getPersonHeadPicByIds(idSet.toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadExistByNumbers(List<String> personHeadNumbers) {
        // Only records in status A, which saveOrUpdate keeps as already succeeded, are returned,
        // so pending or failed numbers count as not existing.
        return iPersonHeadPicEntityService.query(QUERY_FIELD,
                new QFilter("number", QCP.in, personHeadNumbers).and(new QFilter("initstatus", QCP.equals, "A")).toArray());
    }

    @Override
    public DynamicObject[] getFailAndWaitPersonHeadPicInfo(Long syncPersonBatchNumber) {
        return iPersonHeadPicEntityService.getFailAndWaitPersonHeadPicInfo(syncPersonBatchNumber);
    }

    @Override
    public int getFailAndWaitPersonHeadPicInfoTotal(Long syncPersonBatchNumber) {
        return iPersonHeadPicEntityService.getFailAndWaitPersonHeadPicInfoTotal(syncPersonBatchNumber);
    }

    @Override
    public void saveOne(DynamicObject value) {
        iPersonHeadPicEntityService.save(value);
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return iPersonHeadPicEntityService.queryCountByBatchNumber(batchNumber);
    }

    @Override
    public void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, List<String> zipParamMap) {
        List<Map<String, Object>> distinctList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Incoming rows are filtered by distinctByKey on number, so each number is processed once
        // per call, with the first row that passes the filter.
        resultList.stream().filter(AttachmentUtils.distinctByKey(p -> p.get("number"))).forEach(distinctList::add);
        List<String> numbers = distinctList.stream().map(it -> ConvertUtils.toString(it.get("number"))).collect(Collectors.toList());
        List<DynamicObject> existList = new ArrayList<>(AppConstants.LIST_SIZE);
        // 已存在的记录按工号更新，每个工号只取一条
        Arrays.stream(iPersonHeadPicEntityService.query(QUERY_FIELD, new QFilter("number", QCP.in, numbers).toArray()))
                .filter(AttachmentUtils.distinctByKey(p -> p.getString("number"))).forEach(existList::add);
        // toMap needs unique keys, which is why existList was filtered to one record per number
        // first.
        Map<String, DynamicObject> existsMap = existList.stream().collect(Collectors.toMap(it -> it.getString("number"), it -> it));
        Map<String, String> fileMap = new HashMap<>(AppConstants.MAP_SIZE);
        // Without zip parameters fileMap stays empty, so no record gets a file path or a name
        // check error.
        if (!CollectionUtils.isEmpty(zipParamMap)) {
            // parseUrl receives each person's number and name and yields a value per number, which
            // the loop below reads as a path or the "false" marker.
            fileMap = AttachmentUtils.parseUrl(zipParamMap, "hric_perheadpicinit", distinctList.stream()
                    .collect(Collectors.toMap(it -> ConvertUtils.toString(it.get("number")), it -> ConvertUtils.toString(it.get("name")))));
        }
        List<DynamicObject> saveList = new ArrayList<>(AppConstants.LIST_SIZE);
        for (Map<String, Object> map : distinctList) {
            String number = ConvertUtils.toString(map.get("number"));
            DynamicObject personHeadPic = existsMap.get(number);
            // A new record gets number, name and creator; an existing record keeps its stored name
            // and creator.
            if (personHeadPic == null) {
                personHeadPic = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_perheadpicinit"));
                personHeadPic.set("number", number);
                personHeadPic.set("name", map.get("name"));
                personHeadPic.set("creator", UserServiceHelper.getCurrentUserId());
            }
            // 已成功的保持成功，其余置为待同步
            if (!HRStringUtils.equals(personHeadPic.getString("initstatus"), "A")) {
                // For example, a record re-imported with status B becomes C, while a record with
                // status A stays A.
                personHeadPic.set("initstatus", "C");
            }
            String path = fileMap.get(number);
            // The literal "false" marks a name check failure: the record gets the formatted
            // message and status B, even if it was A. A null path leaves filepath unchanged.
            if (HRStringUtils.equals(path, "false")) {
                personHeadPic.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_NAME_CHECK.getMsg(), number));
                personHeadPic.set("initstatus", "B");
            } else if (path != null) {
                personHeadPic.set("filepath", path);
            }
            // Every saved record, new or existing, is stamped with this batch, so
            // getDataByBatchNumber returns it afterwards.
            personHeadPic.set("batchnumber", batchNumber);
            saveList.add(personHeadPic);
        }
        // All records go out in one save call after the loop; nothing is written by this method
        // before that point.
        iPersonHeadPicEntityService.save(saveList.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject[] getDataByBatchNumber(Long batchNumber) {
        return iPersonHeadPicEntityService.query(QUERY_FIELD, new QFilter("batchnumber", QCP.equals, batchNumber).toArray());
    }
}
