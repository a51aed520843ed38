/*
 * Reads and counts contract initialization records of entity hric_contractinit for one batch
 * number, covering either every row or only those whose initstatus is B or C. The status listing
 * caps its rows at a limit read from the hric_initannex_size configuration, while both counts are
 * uncapped.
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
import kd.hrmp.hric.bussiness.domain.entityservice.init.IContractAnnexEntityService;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;

/**
 * 合同信息初始化服务
 */
public class ContractAnnexEntityServiceImpl extends AbstractBaseEntityService implements IContractAnnexEntityService {
    /**
     * Status codes shared by the fail-and-wait listing and its count, so both select the same
     * rows.
     */
    private static final Set<String> statusSet = Sets.newHashSet("B", "C");

    public ContractAnnexEntityServiceImpl() {
        super("hric_contractinit");
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return hrBaseServiceHelper.count("hric_contractinit", new QFilter("batchnumber", QCP.equals, batchNumber).toArray());
    }

    public static final String SELECT_FIELD = "number,contractnumber,contracttype,contractid,initstatus,errormsg,errormsg_tag,filepath,filename,filesize,batchnumber,creator,modifier,createtime,modifytime";

    @Override
    public DynamicObject[] getFailAndWaitContractInfo(Long batchNumber) {

        // Default cap; a non-empty hric_initannex_size value replaces it, and a non-numeric value
        // makes parseInt throw NumberFormatException.
        int top = 1000;

        String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElse("");
        if (HRStringUtils.isNotEmpty(annexSize)) {
            top = Integer.parseInt(annexSize);
        }

        // Rows come in ascending id order, at most top of them. With 2500 matching rows and the
        // default cap, 1000 are returned while the total below reports 2500.
        DynamicObject[] dys = hrBaseServiceHelper.query(SELECT_FIELD,
                new QFilter("batchnumber", QCP.equals, batchNumber).and(new QFilter("initstatus", QCP.in, statusSet)).toArray(), "id", top);
        // A null result becomes an empty array, so callers can iterate without a null check.
        if (Objects.isNull(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    @Override
    public int getFailAndWaitContractInfoTotal(Long batchNumber) {
        return hrBaseServiceHelper.count("hric_contractinit", new QFilter("initstatus", QCP.in, statusSet).
                and(new QFilter("batchnumber", QCP.equals, batchNumber)).toArray());
    }

}
