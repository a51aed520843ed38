/*
 * Provides the shared flow for annex initialization handlers. handleAnnexImporotByDi first calls
 * init, which loads the annex init type record into instance fields (integration type, scheme
 * number, transfer type, API segments, file service, request context), and then hands control to
 * the subclass doHandleForDi. checkReturnResult copies one returned map into the fileName,
 * fileData, status and errorMsg fields, which the subclass reads right after it, so these fields
 * are state shared across calls on one instance. Progress is the subclass finish count as a
 * percentage of the "count" parameter, and failed rows are marked with initstatus "B" and an error
 * message.
 */
package kd.hrmp.hric.bussiness.annex;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.common.util.AttachmentUtils;

/**
 * 头像和合同附件初始化抽象类
 */
public abstract class AbstractAnnexOpHandle implements IAnnexOpHandle {

    private static Log LOG = LogFactory.getLog(AbstractAnnexOpHandle.class);


    protected String ensembleType;
    protected String dischemeNumber;
    protected String transferType;
    /**
     * Replaced in init by the bizapi value split on "_"; subclasses pass elements 0 to 3 as the
     * four invokeBizService arguments.
     */
    protected List<String> apiList = new ArrayList<>();

    /**
     * Set by init to the image file service when transfer type is "A", otherwise the attachment
     * file service.
     */
    protected FileService fs;

    protected RequestContext requestContext;

    /**
     * This and the next three fields are overwritten by each checkReturnResult call, so they hold
     * data only for the row just checked.
     */
    protected String fileName;

    protected String status;

    protected byte[] fileData;

    protected String errorMsg;

    IMigrationToolDomainService migrationToolDomainService = ServiceFactory.getService(IMigrationToolDomainService.class);

    IPersonHeadPicDomainService personHeadPicDomainService = ServiceFactory.getService(IPersonHeadPicDomainService.class);

    IContractAnnexDomainService iContractAnnexDomainService = ServiceFactory.getService(IContractAnnexDomainService.class);

    /**
     * 任务调用
     *
     * @param paramMap
     */
    @Override
    public void handleAnnexImporotByDi(Map<String, Object> paramMap) {
        // init must run first because doHandleForDi reads the fields it fills.
        init(paramMap);
        doHandleForDi(paramMap);
    }

    /**
     * 获取初始化进度
     *
     * @param paramMap
     * @return
     */
    @Override
    public int getAnnexImportSchedule(Map<String, Object> paramMap) {
        if (AttachmentUtils.handleStop(paramMap)) {
            return 100;
        }
        // Example: 37 finished of a count of 120 gives 37/120 = 0.3083, rounded half up at scale 2
        // to 0.31, times 100 = 31.
        BigDecimal countBig = new BigDecimal(getCurFinishCount((Long) paramMap.get("migratebatchnumber")));
        BigDecimal totalBig = new BigDecimal((Integer) paramMap.get("count"));
        // A zero total reports 100 instead of dividing by zero, which BigDecimal.divide would
        // reject with an ArithmeticException.
        if (totalBig.compareTo(BigDecimal.ZERO) == 0) {
            return 100;
        }
        return countBig.divide(totalBig, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
    }

    /**
     * 获取当前完成数量
     *
     * @param personHeadSyncBatchNo
     * @return
     */
    public abstract int getCurFinishCount(Long personHeadSyncBatchNo);

    public abstract void doHandleForDi(Map<String, Object> paramMap);

    protected void init(Map<String, Object> paramMap) {
        DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
        ensembleType = annexInitTypeInfo.getString("ensembletype");
        dischemeNumber = annexInitTypeInfo.getString("dischemenumber");
        transferType = annexInitTypeInfo.getString("transfertype");
        String bizApi = annexInitTypeInfo.getString("bizapi");
        // For example, "a_b_c_d" becomes the list [a, b, c, d].
        apiList = Splitter.on("_").splitToList(bizApi);
        if (HRStringUtils.equals(transferType, "A")) {
            fs = FileServiceFactory.getImageFileService();
        } else {
            fs = FileServiceFactory.getAttachmentFileService();
        }
        // Captured here so later work can build tenant and account specific file paths from it.
        requestContext = RequestContext.get();
    }

    /**
     * Marks the row failed; messages of 255 characters or more are cut to their first 255
     * characters in errormsg, and the full text goes to errormsg_tag.
     */
    protected void handleErrorMsg(DynamicObject dyc, String errorMsg) {
        dyc.set("initstatus", "B");
        if (errorMsg.length() >= 255) {
            dyc.set("errormsg", errorMsg.substring(0, 255));
            dyc.set("errormsg_tag", errorMsg);
        } else {
            dyc.set("errormsg", errorMsg);
        }
    }

    /**
     * Checks filename, data, status and errormsg in that order and stops at the first one missing,
     * or at an empty status. Returns true once updateErrorInfo has already saved the row as
     * failed; false means all four fields were filled and the caller should go on.
     */
    protected boolean checkReturnResult(DynamicObject dyc, Map<String, Object> returnMap) {
        if (returnMap.containsKey("filename")) {
            fileName = returnMap.get("filename").toString();
        } else {
            return updateErrorInfo(dyc, "filename");
        }
        if (returnMap.containsKey("data")) {
            fileData = (byte[]) returnMap.get("data");
        } else {
            return updateErrorInfo(dyc, "data");
        }
        if (returnMap.containsKey("status")) {
            status = returnMap.get("status").toString();
        } else {
            return updateErrorInfo(dyc, "status");
        }
        if (HRStringUtils.isEmpty(status)) {
            return updateErrorInfo(dyc, "status");
        }
        if (returnMap.containsKey("errormsg")) {
            errorMsg = returnMap.get("errormsg").toString();
        } else {
            return updateErrorInfo(dyc, "errormsg");
        }
        return false;
    }


    /**
     * Always returns true so checkReturnResult can return its result directly. The message names
     * the missing key, for example "The data is empty".
     */
    protected boolean updateErrorInfo(DynamicObject dyc, String field) {
        dyc.set("initstatus", "B");
        dyc.set("errormsg", String.format("The %s is empty", field));
        //如果返回的文件名称为空，说明走了失败逻辑
        personHeadPicDomainService.saveOne(dyc);
        return true;
    }

}
