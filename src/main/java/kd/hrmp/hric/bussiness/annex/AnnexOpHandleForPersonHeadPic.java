/*
 * Drives the person head-picture initialisation: pulling pages of persons into head-picture
 * records, then attaching a picture to each record, either through an integration call or from
 * uploaded zip paths. Each public entry point that does work submits it to a background task
 * through ThreadPools.executeOnceIncludeRequestContext and returns at once, so callers poll
 * getPersonSyncSchedule, getFailAndWaitTotal and getCurFinishCount for progress. Records are read
 * and saved one by one through personHeadPicDomainService. A sync batch number selects which
 * records to work on, while a migrate batch number is stamped on each record touched. Integration
 * settings and upload state come from inherited fields.
 */
package kd.hrmp.hric.bussiness.annex;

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
import kd.bos.fileservice.FileItem;
import kd.bos.id.ID;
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

public class AnnexOpHandleForPersonHeadPic extends AbstractAnnexOpHandle {


    @Override
    public void handlePersonSync(String annexInitType, Long batchNumber, List<String> zipParamMap) {

        // The work runs in a background task that carries the request context, so the method
        // returns before any person is saved.
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-personsync-task",
                () -> {
                    DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType);
                    String personApi = annexInitTypeInfo.getString("personapi");
                    // The personapi setting is split on underscores, and its first four parts are
                    // passed as the target of invokeBizService, so it must hold at least four
                    // parts.
                    String[] apiSegments = personApi.split("_");
                    int pageIndex = 1;
                    int pageSize = 5000;

                    // Page size defaults to 5000; a non-empty hric_initannex_size config replaces
                    // it and must parse as an integer, e.g. "2000" gives pages of 2000 persons.
                    String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElseGet(() -> "");

                    if (HRStringUtils.isNotEmpty(annexSize)) {
                        pageSize = Integer.parseInt(annexSize);
                    }

                    boolean lastPage = false;
                    // Pages are fetched from 1 upward until the service reports lastPage, or until
                    // a cache entry appears under the annexInitType key, which stops the sync
                    // between pages.
                    while (!lastPage && HricCacheUtils.get(annexInitType, String.class) == null) {
                        Map<String, Object> personMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiSegments[0], apiSegments[1]
                                , apiSegments[2], apiSegments[3], new Object[]{pageIndex, pageSize});
                        lastPage = ConvertUtils.toBoolean(personMap.get("lastPage"));
                        List<Map<String, Object>> list = (List<Map<String, Object>>) personMap.get("data");
                        // Each page's data list is saved under the sync batch number together with
                        // the zip parameters.
                        personHeadPicDomainService.saveOrUpdate(list, batchNumber, zipParamMap);
                        pageIndex++;
                    }
                },
                "hric");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doHandleForDi(Map<String, Object> paramMap) {
        // batchnumber selects records from the person sync, and migratebatchnumber is written onto
        // each record processed here.
        Long syncPersonBatchNumber = (Long) paramMap.get("batchnumber");
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        // A pkids entry means a partial run over just those records, done in a single pass;
        // without it the loop keeps fetching failed and waiting records of the sync batch.
        boolean isPart = paramMap.containsKey("pkids");
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbydi-task",
                () -> {
                    while (true) {
                        // Checked before each pass, so a stop request ends the run only between
                        // batches, not within one.
                        if (AttachmentUtils.handleStop(paramMap)) {
                            break;
                        }
                        DynamicObject[] dys;
                        if (isPart) {
                            dys = personHeadPicDomainService.getPersonHeadPicByIdSet((Set<Long>) paramMap.get("pkids"));
                        } else {
                            // The loop ends when this query comes back empty or a stop is
                            // requested, so each pass must move records out of the failed and
                            // waiting set.
                            dys = personHeadPicDomainService.getFailAndWaitPersonHeadPicInfo(syncPersonBatchNumber);
                            if (HRArrayUtils.isEmpty(dys)) {
                                break;
                            }
                        }
                        for (DynamicObject dyc : dys) {
                            // Set before the call so the migrate batch number is saved on both the
                            // error path and the result path.
                            dyc.set("batchnumber", migrateBatchNumber);
                            String number = dyc.getString("number");
                            Map<String, Object> resultMap;
                            try {
                                // With ensembleType isc_service_flow, the integration scheme runs
                                // as a service flow given a one-element list holding the number,
                                // and the answer is read from output.returnMap. Otherwise the
                                // scheme is called as a script API with a map holding the number,
                                // and the first list element is the answer.
                                if (HRStringUtils.equals(ensembleType, "isc_service_flow")) {
                                    //业务流调用isc
                                    Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[]{dischemeNumber, new ArrayList<String>() {

                                        {
                                            add(number);
                                        }

                                    }});
                                    Map<String, Object> output = (Map<String, Object>) result.get("output");
                                    resultMap = (Map<String, Object>) output.get("returnMap");
                                } else {
                                    List<Object> resultForAPI = (List<Object>) HRMServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2", new Object[]{dischemeNumber, new HashMap<String, String>() {

                                        {
                                            put("number", number);
                                        }
                                    }, null});
                                    resultMap = (Map<String, Object>) resultForAPI.get(0);
                                }
                            } catch (Exception e) {
                                // A failed call records its message, saves the record and moves
                                // on, so one bad record does not stop the batch and
                                // handleReturnResult is not reached for it.
                                handleErrorMsg(dyc, e.getMessage());
                                personHeadPicDomainService.saveOne(dyc);
                                continue;
                            }
                            handleReturnResult(dyc, number, resultMap);
                        }

                        // Partial runs stop after one pass even if some records failed.
                        if (isPart) {
                            break;
                        }
                    }
                },
                "hric");
    }

    /**
     * Turns one integration answer into a record update; when checkReturnResult returns true, the
     * method ends without saving here. Otherwise status, fileName, fileData, apiList and errorMsg
     * are read from inherited fields, not from returnMap.
     */
    private void handleReturnResult(DynamicObject dyc, String number, Map<String, Object> returnMap) {
        if(checkReturnResult(dyc, returnMap)) return;
        // On status S the file bytes are uploaded and the stored path is handed to the business
        // API; any other status marks the record B with errorMsg.
        if (HRStringUtils.equals(status, "S")) {
            try {
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                        requestContext.getAccountId(), "init", fileName);
                // The path is built from tenant, account, init and the file name. A clash with an
                // existing file is avoided by prefixing a fresh long id, e.g. photo.jpg becomes
                // 1234567890photo.jpg, and the path is rebuilt from the new name.
                if (fs.exists(pathParam)) {
                    fileName = String.join("", ConvertUtils.toString(ID.genLongId()), fileName);
                    pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                            requestContext.getAccountId(), "init", fileName);
                }

                FileItem fi = new FileItem(fileName, pathParam, new ByteArrayInputStream(fileData));
                fi.setCreateNewFileWhenExists(true);
                fs.upload(fi);

                // The four apiList parts name the business service, which is given the person
                // number and the uploaded path.
                Map<String, Object> apiResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiList.get(0)
                        , apiList.get(1), apiList.get(2), apiList.get(3), new Object[]{number, pathParam});
                Boolean success = (Boolean) apiResult.get("success");
                // Success sets A, clears both error fields and keeps the path; a false result
                // stores the API's message instead.
                if (success) {
                    dyc.set("initstatus", "A");
                    dyc.set("errormsg", null);
                    dyc.set("errormsg_tag", null);
                    dyc.set("filepath", pathParam);
                } else {
                    handleErrorMsg(dyc, apiResult.get("message").toString());
                }
            } catch (Exception e) {
                // Upload or call errors are recorded on the record instead of thrown, so the save
                // below still runs.
                handleErrorMsg(dyc, e.getMessage());
            }
        } else {
            dyc.set("initstatus", "B");
            dyc.set("errormsg", errorMsg);
        }
        // Reached on every branch past checkReturnResult, so each handled record is saved once
        // here.
        personHeadPicDomainService.saveOne(dyc);
    }

    @Override
    public void handleAnnexImporotByZip(Map<String, Object> paramMap) {
        Long syncPersonBatchNumber = (Long) paramMap.get("batchnumber");
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        List<String> zipParamMap = (List<String>) paramMap.get("zipparammap");
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbyzip-task",
                () -> {
                    // The bizapi setting gives the four parts of the service that links a stored
                    // path to a person.
                    DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
                    String bizApi = annexInitTypeInfo.getString("bizapi");
                    String[] apiSegments = bizApi.split("_");
                    Set<Long> pkIdSet = (Set<Long>) paramMap.get("pkids");
                    // Without pkids the run loops over failed and waiting records of the sync
                    // batch with no zip list, so only records that already hold a filepath reach
                    // the API. With pkids those records are updated once against the zip list.
                    if (CollectionUtils.isEmpty(pkIdSet)) {
                        while (true) {
                            // The loop ends when a stop is requested or this query returns nothing.
                            if (AttachmentUtils.handleStop(paramMap)) {
                                break;
                            }
                            DynamicObject[] dataByBatchNumber = personHeadPicDomainService.getFailAndWaitPersonHeadPicInfo(syncPersonBatchNumber);
                            if (HRArrayUtils.isEmpty(dataByBatchNumber)) {
                                break;
                            }
                            updateFile(apiSegments, migrateBatchNumber, dataByBatchNumber, paramMap, null);
                        }
                    } else {
                        DynamicObject[] personHeadPics = personHeadPicDomainService.getPersonHeadPicByIds(pkIdSet.toArray());
                        updateFile(apiSegments, migrateBatchNumber, personHeadPics, paramMap, zipParamMap);
                    }
                },
                "hric");
    }

    /**
     * Updates each distinct record by person number: it stamps batch, time and modifier, resolves
     * the file path and calls the bizapi service with the number and the path.
     */
    private void updateFile(String[] apiSegments, Long batchNumber, DynamicObject[] personHeadPics,
                            Map<String, Object> paramMap ,List<String> zipParamMap) {

        List<DynamicObject> newList = new ArrayList<>();
        // Collectors.toMap below throws on a repeated key, so this filter must leave one record
        // per number.
        Arrays.stream(personHeadPics)
                .filter(AttachmentUtils.distinctByKey(p -> p.getString("number")))
                .forEach(newList::add);
        Map<String, DynamicObject> personMap = newList.stream()
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it));
        Map<String, String> zipMap = new HashMap<>(AppConstants.MAP_SIZE);
        // With a zip list, parseUrl maps each person number to a path, or to the text false when
        // the name check fails; the number-to-name map built here feeds that check.
        if (CollectionUtils.isNotEmpty(zipParamMap)) {
            zipMap = AttachmentUtils.parseUrl(zipParamMap, "hric_perheadpicinit", newList.stream()
                    .collect(Collectors.toMap(it -> it.getString("number"), it -> it.get("name"))));
        }
        for (Map.Entry<String, DynamicObject> entry : personMap.entrySet()) {

            // A stop request leaves the remaining records unsaved in this call.
            if (AttachmentUtils.handleStop(paramMap)) {
                break;
            }

            DynamicObject value = entry.getValue();
            value.set("batchnumber", batchNumber);
            value.set("modifytime", new Date());
            value.set("modifier", UserServiceHelper.getCurrentUserId());
            // Records with neither a mapped path nor an existing filepath are only saved with the
            // new stamps.
            if (HRStringUtils.isNotEmpty(value.getString("filepath"))
                    || zipMap.containsKey(entry.getKey())) {
                if (zipMap.containsKey(entry.getKey())) {
                    // A false mapping marks the record B with the name-check message, saves it and
                    // skips the API call.
                    if(HRStringUtils.equals(ConvertUtils.toString(zipMap.get(entry.getKey())),"false")){
                        value.set("errormsg", String.format(Locale.ROOT ,AnnexEnum.ANNEX_NAME_CHECK.getMsg(),entry.getKey()));
                        value.set("initstatus", "B");
                        personHeadPicDomainService.saveOne(value);
                        continue;
                    }
                    value.set("filepath", zipMap.get(entry.getKey()));
                } else {
                    // In a zip run, a record missing from the zip keeps its old path and is saved
                    // without calling the API; outside a zip run, its existing filepath is sent.
                    if (CollectionUtils.isNotEmpty(zipParamMap)) {
                        personHeadPicDomainService.saveOne(value);
                        continue;
                    }
                }
                Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiSegments[0], apiSegments[1]
                        , apiSegments[2], apiSegments[3], new Object[]{entry.getKey(), value.getString("filepath")});
                // For example, success true gives A and an empty message; anything else gives B
                // and stores the message through setBigText.
                value.set("initstatus", ConvertUtils.toBoolean(resultMap.get("success")) ? "A" : "B");
                if (ConvertUtils.toBoolean(resultMap.get("success"))) {
                    value.set("errormsg", "");
                } else {
                    HricDynamicObjectUtils.setBigText(value, "errormsg",
                            ConvertUtils.toString(resultMap.get("message")));
                }

            }
            personHeadPicDomainService.saveOne(value);
        }
    }

    @Override
    public int getPersonSyncSchedule(Map<String, Object> map) {

        // A stop request reports 100, so the caller sees the run as finished.
        if (AttachmentUtils.handleStop(map)) {
            return 100;
        }
        // Progress comes from how many records already carry this batch number.
        int count = personHeadPicDomainService.queryCountByBatchNumber((Long) map.get("batchnumber"));
        return AttachmentUtils.getProgressValue(map, count);
    }

    @Override
    public int getFailAndWaitTotal(Long batchNumber) {
        return personHeadPicDomainService.getFailAndWaitPersonHeadPicInfoTotal(batchNumber);
    }

    @Override
    public int getCurFinishCount(Long batchNumber) {
        // Uses the same batch count as getPersonSyncSchedule.
        return personHeadPicDomainService.queryCountByBatchNumber(batchNumber);
    }
}
