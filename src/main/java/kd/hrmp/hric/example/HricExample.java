/*
 * Runnable walkthrough that sets up the schema, data and message consumers. It then drives a
 * mid-table user initialization through three operates and a head-picture import through the annex
 * handler, printing the records after each part. Each operate is started with the status the
 * previous one leaves rows in. Each asynchronous step is followed by waitFor, which polls until an
 * exec task status or a schedule shows the work done, because these results are polled rather than
 * returned.
 */
package kd.hrmp.hric.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.InitServiceInvoker;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.annex.AnnexOpHandleForPersonHeadPic;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.bussiness.service.mq.InitResultCallbackConsumer;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 示例：充当宿主，建表、登记消息消费者，再在写入的数据上跑一轮中间表初始化与员工照片初始化
 */
public class HricExample {

    public static void main(String[] args) throws Exception {
        // A new temporary directory per run keeps the file root and integration directory of
        // separate runs apart.
        Path workDir = Files.createTempDirectory("hric-example");
        // setUp must run first, because its scripts create the tables that every later query and
        // save uses.
        setUp(workDir);
        System.out.println("ServiceFactory: IPersonHeadPicDomainService -> "
                + ServiceFactory.getService(IPersonHeadPicDomainService.class).getClass().getName());

        long taskId = 9001L;
        // Four rows under one task id, two of which share the number U002.
        for (String[] user : new String[][]{{"U001", "Alice"}, {"U002", "Bob"}, {"U017", "Carl"}, {"U002", "Bobby"}}) {
            addMidRow(taskId, user[0], user[1]);
        }
        // The stages are chained: INITCHECK takes rows in status A, CHECK takes rows in
        // INITCHECK's success status, and SYNC takes rows in CHECK's success status.
        runOperate(taskId, OperateEnum.INITCHECK, "A");
        runOperate(taskId, OperateEnum.CHECK, OperateEnum.INITCHECK.getSuccessStatus());
        runOperate(taskId, OperateEnum.SYNC, OperateEnum.CHECK.getSuccessStatus());
        for (DynamicObject row : new HRBaseServiceHelper("hric_userinitmidtable").query("", null)) {
            System.out.printf("mid row %s %s: status %s, bizid %s, message %s%n", row.getString("number"), row.getString("name"),
                    row.getString("initstatus"), row.getString("hricbizid"), row.getString("initerrormsg"));
        }
        InitExecTaskServiceImpl execTaskService = new InitExecTaskServiceImpl();
        // Exec tasks are looked up by batchnumber, which here holds the mid-table task id.
        Long latestTaskId = execTaskService.getLastestTaskId(new QFilter("batchnumber", "=", taskId).toArray());
        System.out.printf("latest exec task %s of %s rows%n", latestTaskId, execTaskService.getCurrentBatchTotalCount(latestTaskId));
        for (DynamicObject user : new HRBaseServiceHelper("bos_user").query("", null)) {
            System.out.printf("bos_user %s %s %s%n", user.getString("id"), user.getString("number"), user.getString("name"));
        }

        // The picture goes into headpic_scheme under the hric.isc.dir directory set in setUp,
        // named after the employee number E001.
        Files.createDirectories(workDir.resolve("isc/headpic_scheme"));
        Files.write(workDir.resolve("isc/headpic_scheme/E001.jpg"), new byte[]{1, 2, 3});
        AnnexOpHandleForPersonHeadPic headPicHandle = new AnnexOpHandleForPersonHeadPic();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("annexinittype", "headpic");
        // batchnumber is the person-sync batch and migratebatchnumber is the import batch, so the
        // sync below uses batch 1 to match.
        paramMap.put("batchnumber", 1L);
        paramMap.put("migratebatchnumber", 2L);
        paramMap.put("count", 2);
        // Completion is detected by polling getPersonSyncSchedule until it reaches 100.
        headPicHandle.handlePersonSync("headpic", 1L, null);
        waitFor(() -> headPicHandle.getPersonSyncSchedule(paramMap) == 100);
        headPicHandle.handleAnnexImporotByDi(paramMap);
        waitFor(() -> headPicHandle.getAnnexImportSchedule(paramMap) == 100);
        for (DynamicObject row : new HRBaseServiceHelper("hric_perheadpicinit").query("", null)) {
            System.out.printf("head picture %s: status %s, file %s, message %s%n", row.getString("number"),
                    row.getString("initstatus"), row.getString("filepath"), row.getString("errormsg"));
        }
        // This counts by the import batch 2, not by the sync batch.
        System.out.println("failed or waiting head pictures: " + headPicHandle.getFailAndWaitTotal(2L));
    }

    /**
     * Creates the schema and example data, points files and the integration stand-in at workDir,
     * and registers the business service and the result callback on their queues.
     */
    public static void setUp(Path workDir) {
        // The properties are set first, before the scripts run and the consumers are registered,
        // so file and integration paths point under workDir.
        System.setProperty("hric.file.root", workDir.resolve("files").toString());
        System.setProperty("hric.isc.dir", workDir.resolve("isc").toString());
        // Order matters: the platform schema comes first, then this module's tables, then the rows
        // that fill them.
        DB.runScript("bos-schema.sql");
        DB.runScript("hric-schema.sql");
        DB.runScript("example-data.sql");
        // One queue is served by the generic init service invoker and the other by the consumer
        // that receives init results.
        MQFactory.get().registerConsumer("hrmp", "hric_testbiz_queue", new InitServiceInvoker());
        MQFactory.get().registerConsumer("hrmp", "hric_init_callback_queue", new InitResultCallbackConsumer());
    }

    public static void addMidRow(long taskId, String number, String name) {
        HRBaseServiceHelper midHelper = new HRBaseServiceHelper("hric_userinitmidtable");
        // A fresh row built from the entity's metadata; only the task id, status A, number and
        // name are filled before saving.
        DynamicObject row = midHelper.generateEmptyDynamicObject();
        row.set("hrictaskid", taskId);
        row.set("initstatus", "A");
        row.set("number", number);
        row.set("name", name);
        midHelper.saveOne(row);
    }

    /**
     * Dispatches the task's mid-table rows in the given status and waits until the operate's exec
     * task is finished.
     */
    public static boolean runOperate(long taskId, OperateEnum operate, String... statuses) {
        ExecTaskCallbackBo callbackBo = new ExecTaskCallbackBo();
        callbackBo.setOperateType(operate.getOperateType());
        callbackBo.setHandleStatusList(Arrays.asList(statuses));
        // When this returns false, nothing is awaited and false is returned.
        boolean handled = InitMidTableServiceHelper.updateBizTableStatusForSignTask("hric_userinitmidtable", taskId, false, callbackBo);
        if (handled) {
            waitFor(() -> {
                DynamicObject task = InitExecTaskServiceHelper.getInitExecTaskByTaskId(taskId);
                // The operatetype check keeps a finished task from an earlier operate, still the
                // latest for this task id, from ending the wait too soon.
                return operate.getOperateType().equals(task.getString("operatetype")) && "C".equals(task.getString("taskstatus"));
            });
        }
        return handled;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds from the call. The condition is checked every 20 ms and at
        // least once, so a condition that already holds returns at once. Exceptions thrown by the
        // condition pass straight through.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Past the deadline the wait fails with IllegalStateException instead of hanging.
                throw new IllegalStateException("timed out");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns even though the condition may not hold.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
