/*
 * Initializes contract attachments in background threads. handlePersonSync pages through the
 * configured person API and saves each page of contract rows under a sync batch number.
 * doHandleForDi takes failed or waiting rows, or only the given pkids, and asks either an
 * integration flow or a script API for each contract's file. handleReturnResult then uploads the
 * returned bytes, registers the file through the business API and saves the row's status.
 * handleAnnexImporotByZip instead pairs rows with files named in zip parameters or already stored
 * paths and registers them in updateFile. Progress and counts come from queries on the contract
 * domain service by batch number.
 */
package kd.hrmp.hric.bussiness.annex;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 合同附件初始化，接口调用实现
 */
public class AnnexOpHandleForContract extends AbstractAnnexOpHandle {

    /**
     * @param annexInitType 附件类型
     * @param batchNumber   人员信息同步时批次号
     * @param zipParamMap   zip包参数
     */
    @Override
    public void handlePersonSync(String annexInitType, Long batchNumber, List<String> zipParamMap) {
        // Runs asynchronously with the caller's request context, so this method returns before any
        // page is fetched.
        ThreadPools.executeOnceIncludeRequestContext("contract-personsync-task", () -> {
            DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType);
            String personApi = annexInitTypeInfo.getString("personapi");
            // The first four "_" separated segments of personapi become the invokeBizService
            // arguments.
            String[] apiSegments = personApi.split("_");
            int indexPage = 1;
            // Page size defaults to 5000 and is replaced by the hric_initannex_size setting when
            // that is not empty; the setting is parsed as an int.
            int everyDataLimit = 5000;
            String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElseGet(() -> "");
            if (HRStringUtils.isNotEmpty(annexSize)) {
                everyDataLimit = Integer.parseInt(annexSize);
            }
            // Ends only when the stop flag is cached for this init type or the API returns code
            // 202, 203 or 205.
            while (true) {
                //判断是否关闭对话框
                if (HricCacheUtils.get(annexInitType, String.class) != null) {
                    break;
                }

                // 返回结果的每个Map 的值包括code,data,message.其中data也是一个Map,具体包括data,totalData,
                Map<String, Object> personMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiSegments[0], apiSegments[1], apiSegments[2], apiSegments[3], new Object[]{indexPage, everyDataLimit});
                Map<String, Object> dataMap = (Map<String, Object>) personMap.get("data");
                if (HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "202")
                        || HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "203")
                        || HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "205")) {
                    break;
                }
                // Code 201 and a page with no rows both move on to the next page without saving
                // anything.
                if (HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "201")) {
                    indexPage++;
                    continue;
                }
                List<Map<String, Object>> data = (List<Map<String, Object>>) dataMap.get("data");
                if (CollectionUtils.isEmpty(data)) {
                    indexPage++;
                    continue;
                }
                // Saves the page's rows tagged with the sync batch number and the zip parameters.
                iContractAnnexDomainService.saveOrUpdate(data, batchNumber, zipParamMap);
                indexPage++;
            }
        }, "hric");
    }

    /**
     * 任务调用
     *
     * @param paramMap
     */
    @Override
    public void doHandleForDi(Map<String, Object> paramMap) {
        // 批次和 查询信息 筛选校验信息
        Long syncPersonBatchNumber = (Long) paramMap.get("batchnumber");
        // Read before the thread starts; the loop stamps every row it handles with this value,
        // which getCurFinishCount counts.
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbydi-task", () -> {
            while (true) {
                //判断是否关闭对话框
                if (AttachmentUtils.handleStop(paramMap)) {
                    break;
                }
                // 指定了pkids时只处理这些数据
                boolean isPart = paramMap.containsKey("pkids");
                DynamicObject[] dys;
                // With pkids the rows are fetched and processed once, then the loop ends at the
                // isPart check below.
                if (isPart) {
                    dys = iContractAnnexDomainService.getContractInfoByIdSet((Set<Long>) paramMap.get("pkids"));
                } else {
                    // Without pkids, failed and waiting rows are queried again on each pass, and
                    // the loop ends only when none are left or the stop flag is set.
                    dys = iContractAnnexDomainService.getFailAndWaitContractInfo(syncPersonBatchNumber);
                    if (HRArrayUtils.isEmpty(dys)) {
                        break;
                    }
                }
                // 逐条处理合同数据
                for (DynamicObject dyc : dys) {
                    dyc.set("batchnumber", migrateBatchNumber);
                    String contractNumber = dyc.getString("contractnumber");
                    Map<String, Object> resultMap;
                    try {
                        // 两种处理方式(方案or接口） 调用处理结果，接收处理结果，保存fileId
                        if (HRStringUtils.equals(ensembleType, "isc_service_flow")) {
                            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[]{dischemeNumber, new ArrayList<String>() {{
                                add(contractNumber);
                            }}});
                            Map<String, Object> output = (Map<String, Object>) result.get("output");
                            resultMap = (Map<String, Object>) output.get("returnMap");
                        } else {
                            List<Object> resultForAPI = (List<Object>) HRMServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2", new Object[]{dischemeNumber, new HashMap<String, String>() {{
                                put("contractnumber", contractNumber);
                            }}, null});
                            resultMap = (Map<String, Object>) resultForAPI.get(0);
                        }
                    } catch (Exception e) {
                        handleErrorMsg(dyc, e.getMessage());
                        iContractAnnexDomainService.saveOne(dyc);
                        continue;
                    }
                    handleReturnResult(dyc, resultMap);
                }
                if (isPart) {
                    break;
                }
            }
        }, "hric");
    }

    /**
     * Every path ends with the row saved once, either here at the end or inside checkReturnResult.
     */
    private void handleReturnResult(DynamicObject dyc, Map<String, Object> returnMap) {
        // 保存文件,校验结果 json 字符串（解析）
        if (checkReturnResult(dyc, returnMap)) {
            return;
        }

        // Only status "S" uploads and registers the file; any other status marks the row failed
        // with the errorMsg from the response.
        if (HRStringUtils.equals(status, "S")) {
            try {
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "init", fileName);
                // When the path is taken, a generated long ID is put in front of the file name,
                // for example "a.pdf" becomes "<id>a.pdf", and the path is rebuilt from it.
                if (fs.exists(pathParam)) {
                    fileName = String.join("", ConvertUtils.toString(ID.genLongId()), fileName);
                    pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "init", fileName);
                }
                FileItem fi = new FileItem(fileName, pathParam, new ByteArrayInputStream(fileData));
                fi.setCreateNewFileWhenExists(true);
                fs.upload(fi);
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("id", dyc.getLong("contractid"));
                paramMap.put("number", dyc.getString("contractnumber"));
                paramMap.put("protocolType", dyc.getString("contracttype"));
                paramMap.put("fileId", pathParam);
                // The response's original file name is used for the registered name and extension,
                // while fileName may carry the ID prefix used in the stored path.
                String filename = returnMap.get("filename").toString();
                paramMap.put("fileName", filename);
                paramMap.put("extName", getFileNameSuffix(filename, pathParam));
                paramMap.put("fileSize", getFileSize(returnMap, pathParam));
                // The API segments come from bizapi as set up by init.
                Map<String, Object> apiResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiList.get(0), apiList.get(1), apiList.get(2), apiList.get(3), new Object[]{paramMap});
                Boolean success = (Boolean) apiResult.get("success");
                // On success the row is set to "A", its error fields are cleared and the stored
                // path, original name and reported size are recorded; otherwise the API's errormsg
                // marks it failed.
                if (success) {
                    dyc.set("initstatus", "A");
                    dyc.set("errormsg", null);
                    dyc.set("errormsg_tag", null);
                    dyc.set("filepath", pathParam);
                    dyc.set("filename", filename);
                    dyc.set("filesize", returnMap.get("filesize"));
                } else {
                    handleErrorMsg(dyc, apiResult.get("errormsg").toString());
                }
            } catch (Exception e) {
                //成功之后如果调用中心接口失败,将数据设为失败
                handleErrorMsg(dyc, e.getMessage());
            }
        } else {
            dyc.set("initstatus", "B");
            dyc.set("errormsg", errorMsg);
        }
        // Saved in every branch, including the failure branches above.
        iContractAnnexDomainService.saveOne(dyc);
    }

    /**
     * Uses the size reported in the response; when ObjectUtils.isEmpty judges it empty, the size
     * is read from the stored file at pathParam.
     */
    private int getFileSize(Map<String, Object> returnMap, String pathParam) throws Exception {
        Integer size = ConvertUtils.toInteger(returnMap.get("filesize"));
        if (ObjectUtils.isEmpty(size)) {
            return AttachmentServiceHelper.getFileSizeByPath(pathParam);
        } else {
            return size;
        }
    }


    /**
     * Takes the text after the last dot, so "report.pdf" gives "pdf". A name with no dot gives the
     * whole name back. A name ending in a dot, such as "report.", gives an empty suffix, and the
     * suffix of the stored path is used instead.
     */
    private String getFileNameSuffix(String filename, String pathParam) {
        String suffix = filename.substring(filename.lastIndexOf(".") + 1);
        if (HRStringUtils.isEmpty(suffix)) {
            suffix = pathParam.substring(pathParam.lastIndexOf(".") + 1);
        }
        return suffix;
    }

    /**
     * 任务调用,zip包方式
     *
     * @param paramMap
     */
    @Override
    public void handleAnnexImporotByZip(Map<String, Object> paramMap) {
        // 批次和 查询信息 筛选校验信息
        Long syncPersonBatchNumber = (Long) paramMap.get("batchnumber");
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        // List of zip entries that updateFile turns into contract-number-to-path pairs.
        List<String> zipParamMap = (List<String>) paramMap.get("zipparammap");
        ThreadPools.executeOnceIncludeRequestContext("contract-improtbyzip-task", () -> {
            DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
            // This path does not call init, so it reads bizapi itself and splits it on "_" into
            // the four invokeBizService arguments.
            String bizApi = annexInitTypeInfo.getString("bizapi");
            String[] apiSegments = bizApi.split("_");
            Set<Long> pkIdSet = (Set<Long>) paramMap.get("pkids");
            // With pkids, those rows get one pass that uses the zip list, and the method returns.
            if (!CollectionUtils.isEmpty(pkIdSet)) {
                DynamicObject[] contracts = iContractAnnexDomainService.getPersonHeadPicByIds(pkIdSet.toArray());
                updateFile(apiSegments, migrateBatchNumber, contracts, paramMap, zipParamMap);
                return;
            }
            // 触发逻辑进行一定的处理
            while (true) {
                // Without pkids, failed and waiting rows are queried again until none are left or
                // a stop is requested.
                if (AttachmentUtils.handleStop(paramMap)) {
                    break;
                }
                DynamicObject[] dataByBatchNumber = iContractAnnexDomainService.getFailAndWaitContractInfo(syncPersonBatchNumber);
                if (HRArrayUtils.isEmpty(dataByBatchNumber)) {
                    break;
                }
                // Passing null leaves zipMap empty, so only rows that already have a filepath are
                // registered.
                updateFile(apiSegments, migrateBatchNumber, dataByBatchNumber, paramMap, null);
            }
        }, "hric");
    }

    /**
     * Local file service shadows the inherited field, so this method always uses the attachment
     * file service.
     */
    private void updateFile(String[] apiSegments, Long migrateBatchNumber, DynamicObject[] contracts, Map<String, Object> paramMap, List<String> zipParamMap) {
        List<DynamicObject> newList = new ArrayList<>();
        FileService fs = FileServiceFactory.getAttachmentFileService();

        // 合同编码 去重
        Arrays.stream(contracts).filter(AttachmentUtils.distinctByKey(p -> p.getString("contractnumber"))).forEach(newList::add);

        // Collecting into a map is done after de-duplication, so each contract number is a single
        // key.
        Map<String, DynamicObject> personMap = newList.stream().collect(Collectors.toMap(it -> it.getString("contractnumber"), it -> it));
        // Stays empty unless a zip list is given; parseUrl gets each contract number paired with
        // its number and name joined by "+".
        Map<String, String> zipMap = new HashMap<>(AppConstants.MAP_SIZE.intValue());
        if (CollectionUtils.isNotEmpty(zipParamMap)) {
            zipMap = AttachmentUtils.parseUrl(zipParamMap, "hric_contractinit", newList.stream().collect(Collectors.toMap(it -> it.getString("contractnumber"), it -> String.join("", ConvertUtils.toString(it.get("number")), "+", ConvertUtils.toString(it.get("name"))))));
        }

        for (Map.Entry<String, DynamicObject> entry : personMap.entrySet()) {
            // The stop flag is checked before every row, so a stop leaves later rows unsaved.
            if (AttachmentUtils.handleStop(paramMap)) {
                break;
            }
            DynamicObject value = entry.getValue();
            value.set("batchnumber", migrateBatchNumber);
            value.set("modifytime", new Date());
            value.set("modifier", UserServiceHelper.getCurrentUserId());
            // Rows with neither a stored filepath nor a zip entry are only stamped and saved,
            // without calling the API.
            if (HRStringUtils.isNotEmpty(value.getString("filepath")) || zipMap.containsKey(entry.getKey())) {
                String path = value.getString("filepath");
                if (zipMap.containsKey(entry.getKey())) {
                    // A "false" value marks a failed name check: the row is set to "B" with a
                    // message built from its number, then saved and skipped.
                    if (HRStringUtils.equals(ConvertUtils.toString(zipMap.get(entry.getKey())), "false")) {
                        value.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(), entry.getValue().getString("number")));
                        value.set("initstatus", "B");
                        iContractAnnexDomainService.saveOne(value);
                        continue;
                    }
                    path = zipMap.get(entry.getKey());
                    value.set("filepath", zipMap.get(entry.getKey()));
                    value.set("filename", entry.getKey());
                } else if (CollectionUtils.isNotEmpty(zipParamMap)) {
                    iContractAnnexDomainService.saveOne(value);
                    continue;
                }
                value.set("filesize", fs.getFileSize(path));
                // 调用API
                String ext = path.substring(path.lastIndexOf(".") + 1);
                Map<String, Object> paramsMap = new HashMap<>(AppConstants.MAP_SIZE.intValue());
                paramsMap.put("id", value.getLong("contractid"));
                paramsMap.put("number", value.getString("contractnumber"));
                paramsMap.put("protocolType", value.getString("contracttype"));
                paramsMap.put("fileId", value.getString("filepath"));
                paramsMap.put("fileName", String.join(".", value.getString("filename"), ext));
                paramsMap.put("extName", ext);
                paramsMap.put("fileSize", value.getLong("filesize"));
                Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiSegments[0], apiSegments[1], apiSegments[2], apiSegments[3], new Object[]{paramsMap});
                // A true success flag sets "A" and clears the message; otherwise the row gets "B"
                // and the API's message, stored through setBigText.
                value.set("initstatus", ConvertUtils.toBoolean(resultMap.get("success")) ? "A" : "B");
                if (ConvertUtils.toBoolean(resultMap.get("success"))) {
                    value.set("errormsg", "");
                } else {
                    HricDynamicObjectUtils.setBigText(value, "errormsg", ConvertUtils.toString(resultMap.get("message")));
                }
            }
            iContractAnnexDomainService.saveOne(value);
        }
    }


    /**
     * 获取人员信息同步进度
     *
     * @param paramMap
     * @return
     */
    @Override
    public int getPersonSyncSchedule(Map<String, Object> paramMap) {
        // Once stopped, progress is 100; otherwise the count of rows saved under the sync batch
        // number is turned into a percentage by getProgressValue.
        if (AttachmentUtils.handleStop(paramMap)) {
            return 100;
        }
        int count = iContractAnnexDomainService.queryCountByBatchNumber((Long) paramMap.get("batchnumber"));
        return AttachmentUtils.getProgressValue(paramMap, count);
    }

    /**
     * 已获取人员未处理总量
     *
     * @param batchNumber
     * @return
     */
    @Override
    public int getFailAndWaitTotal(Long batchNumber) {
        // Counts rows of the sync batch that are still failed or waiting.
        return iContractAnnexDomainService.getFailAndWaitContractInfoTotal(batchNumber);
    }

    /**
     * The base class calls this with the migrate batch number, which matches the batchnumber
     * stamped on each handled row.
     */
    @Override
    public int getCurFinishCount(Long batchNumber) {
        return iContractAnnexDomainService.queryCountByBatchNumber(batchNumber);
    }
}
