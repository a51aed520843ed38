/*
 * Writes initialization results back to a middle table after a successful callback. It first
 * counts the rows matching the inherited filter, optionally narrowed to an id range for a subtask,
 * and turns that count into pages of PAGE_SIZE. For each page it loads initstatus, initerrormsg
 * and hricmodifydate, sets the success status, clears the error message and saves the rows.
 * initBackHandlePageInfo has to run before the page loop because it fills count and pageCount.
 */
package kd.hrmp.hric.bussiness.service.back;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.common.util.LogUtils;

/**
 * 回推initstatus、initerrormsg至中间表
 */
public class ResultStatusCallbackHandle extends AbstractCallbackHandle {

    private static Log LOG = LogFactory.getLog(ResultStatusCallbackHandle.class);

    /**
     * 数据量
     */
    private int count;

    /**
     * 页数
     */
    private int pageCount;

    /**
     * Rows per page; for example, 120001 matching rows give ceil(120001 / 50000) = 3 pages.
     */
    private static int PAGE_SIZE = 50000;


    public ResultStatusCallbackHandle(InitOutParam outParam, DynamicObject execTask) {
        super(outParam, execTask);
    }

    public ResultStatusCallbackHandle(InitOutParam outParam, DynamicObject execTask, boolean doHandleOnly) {
        super(outParam, execTask, doHandleOnly);
    }

    @Override
    public boolean doHandle() {
        // success is inherited; when it is false nothing is written back, yet doHandle still
        // returns true.
        if (success) {
            handleResult();
        }
        return true;
    }


    /**
     * 针对hric_userinitmidtable或其他中间表回推结果和初始化状态
     */
    protected void handleResult() {
        // This call sets pageCount, which bounds the loop; a count of 0 gives 0 pages, so no query
        // or save runs.
        initBackHandlePageInfo();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            DynamicObject[] dynamicObjectList = InitMidTableServiceHelper
                    .queryPageCollection(midTableNumber, "initstatus, initerrormsg, hricmodifydate",
                            getQFilters(), 0, PAGE_SIZE);
            LOG.info(ResManager.loadKDString("获取第{}的数据， 数据量为{}条",
                    "ResultStatusCallbackHandle_2", "hrmp-hric-business"),
                    pageIndex + 1, dynamicObjectList.length);
            // Statuses are changed in memory first, then saved through a helper bound to
            // midTableNumber.
            setResponseData(dynamicObjectList);
            new HRBaseServiceHelper(midTableNumber).save(dynamicObjectList);
        }
    }

    /**
     * 设置反回初始化结果数据
     */
    protected void setResponseData(DynamicObject[] dynamicObjectList) {
        // A null or empty page returns without changes.
        if (ArrayUtils.isEmpty(dynamicObjectList)) {
            return;
        }
        for (DynamicObject dy : dynamicObjectList) {
            // The status value comes from the operation's getSuccessStatus, and any earlier error
            // text is replaced by an empty string.
            dy.set("initstatus", operate.getSuccessStatus());
            dy.set("initerrormsg", "");
        }
    }

    protected QFilter[] getQFilters() {
        // A pid above 0 marks a subtask, so rows are limited to the inclusive id range
        // startId..endId, e.g. 1001..2000, on top of the base filter.
        if(execTask.getLong("pid") > 0){
            QFilter idLimitQFilter = new QFilter("id", ">=", startId)
                    .and("id", "<=", endId);
            return new QFilter[]{qFilter, idLimitQFilter};
        }

        return qFilter.toArray();
    }


    /**
     * 初始化获取回推的分页信息
     */
    public void initBackHandlePageInfo() {
        count = LogUtils.printCostLog(
                ResManager.loadKDString("获取满足条件的结果总数", "ResultStatusCallbackHandle_0", "hrmp-hric-business"),
                () -> InitMidTableServiceHelper.queryCount(midTableNumber, getQFilters()));

        // The double cast avoids integer division, and ceil rounds a partial last page up to a
        // whole page.
        pageCount = (int) Math.ceil((double) count / PAGE_SIZE);
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("结果总是为{}, 分{}页，每页{}条",
                    "ResultStatusCallbackHandle_1", "hrmp-hric-business"),
                    count, pageCount, PAGE_SIZE);
        }

    }
}
