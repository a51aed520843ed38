/*
 * Reads and counts employee photo initialization records of entity hric_perheadpicinit per batch
 * number, following the same pattern as ContractAnnexEntityServiceImpl. It offers a capped,
 * id-ordered listing of rows whose initstatus is B or C, a matching uncapped count, and a count of
 * every row in the batch.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPersonHeadPicEntityService;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;

/**
 * @description 初始化 员工照片附件实体服务
 */
public class PersonHeadPicEntityServiceImpl extends AbstractBaseEntityService implements IPersonHeadPicEntityService {

    public PersonHeadPicEntityServiceImpl() {
        super("hric_perheadpicinit");
    }

    public static final String SELECT_FIELD = "name,number,initstatus,contractnumber,contractid,errormsg,errormsg_tag,filepath,batchnumber,creator,modifier,createtime,modifytime";

    /**
     * Status codes used by both the capped listing and its total, so the two agree on which rows
     * they cover.
     */
    private static final Set<String> statusSet = Sets.newHashSet("B", "C");

    @Override
    public DynamicObject[] getFailAndWaitPersonHeadPicInfo(Long batchNumber) {
        // Cap of 1000 unless hric_initannex_size holds a non-empty value; Integer.parseInt then
        // replaces it and throws NumberFormatException on a non-numeric value.
        int top = 1000;

        String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElse("");
        if (HRStringUtils.isNotEmpty(annexSize)) {
            top = Integer.parseInt(annexSize);
        }

        // Filters by batch and status, sorts by id and takes at most top rows; a null result is
        // turned into an empty array below.
        DynamicObject[] dys = hrBaseServiceHelper.query(SELECT_FIELD,
                new QFilter("batchnumber", QCP.equals, batchNumber).and(new QFilter("initstatus", QCP.in, statusSet)).toArray(), "id", top);
        if (Objects.isNull(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    @Override
    public int getFailAndWaitPersonHeadPicInfoTotal(Long batchNumber) {
        // Same conditions as the listing but with no cap, so the total can exceed the listing's
        // length, for example 1500 against 1000.
        return hrBaseServiceHelper.count("hric_perheadpicinit", new QFilter("initstatus", QCP.in, statusSet).
                and(new QFilter("batchnumber", QCP.equals, batchNumber)).toArray());
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        // Counts every row in the batch, whatever its status.
        return hrBaseServiceHelper.count("hric_perheadpicinit", new QFilter("batchnumber", QCP.equals, batchNumber).toArray());
    }
}
