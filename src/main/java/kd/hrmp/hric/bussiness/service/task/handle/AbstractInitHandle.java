/*
 * Base class for handles that turn one outer task's intermediate-table rows into hric_exectask
 * rows and dispatch them over MQ. handle() first calls init(), which loads the init template for
 * the mid table and derives the target entity, its micro-service configs, the sorted unique-key
 * and group-key strings, and the write-service region, queue and handler class. handle() then
 * counts matching rows and calls the subclass's doHandle(). Subclasses create task rows with
 * buildTask and pass them to startTask. startTask saves them, saves callback info and publishes
 * InitInParam messages within one transaction. handle() returns handleSuccess as it stands after
 * doHandle().
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.MicConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.task.exec.ExecTaskCallbackService;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.bean.WriteServiceInfo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.LogUtils;

/**
 * 对中间表数据执行操作的Handle抽象父类
 * 因为不同操作之间具有共有属性和方法，所以将这些共有属性和方法封装
 * 使用模板方法设计模式对外提供统一的调用接口：init()、doHandle()
 */
public abstract class AbstractInitHandle {

    private static final String DEFAULT_HANDLE_CLASS_NAME = "kd.hr.hbp.business.init.CommonInitDomainDataByOpServiceImpl";

    private static Log LOG = LogFactory.getLog(AbstractInitHandle.class);

    /**
     * Supplies the mid table number, outer task id, status list, entity-task mapping and optional
     * callback object; the other fields are filled by init() and handle().
     */
    private MidTableHandleInfo handleInfo;

    private String entityCode;

    private DynamicObject entityConfig;

    private DynamicObject appConfig;

    private DynamicObject initTemplateDynamicObject;

    private String bussinessKey;

    private String groupByKey;

    private String bussinessKeyQuery;

    private String groupByKeyQuery;

    private String region;

    private String queueName;

    private String handleClassName;

    private int count;

    /**
     * Starts true; handle() returns whatever value it holds once doHandle() finishes.
     */
    protected boolean handleSuccess = true;

    /**
     * 构造方法
     *
     * @param handleInfo
     */
    public AbstractInitHandle(MidTableHandleInfo handleInfo) {
        this.handleInfo = handleInfo;
    }

    /**
     * 模板方法
     * 作用：拼装相关方法
     */
    protected void init() {
        LOG.info("1. init template info");
        // 1. init template info
        this.initTemplateDynamicObject = InitTemplateServiceHelper.getInitTemplateByMidNumber(getMidTableNumber());
        // A missing template and a template without entityobjscope both collapse to "", which
        // triggers the exception below.
        this.entityCode = Optional.ofNullable(initTemplateDynamicObject)
                .map(it -> it.getDynamicObject("entityobjscope"))
                .map(it -> it.getString("number"))
                .orElseGet(() -> "");
        if (HRStringUtils.isEmpty(this.entityCode)) {
            throw new KDHricException(ResManager.loadKDString("初始化引入模板的关联实体对象为空!","AbstractInitHandle_0","hrmp-hric-business"));
        }

        LOG.info("2. init micro config info");
        // 2. init micro config info
        initMicConfigDynamicObject();
        // Reads initTemplateDynamicObject, so it must follow the template lookup above.
        initTemplateKey();

        // 3. 初始请求相关信息
        this.initRequestInfo();
        LOG.info("3. init end");
    }

    protected void initRequestInfo() {
        WriteServiceInfo writeServiceInfo = MicConfigServiceHelper.getWriteServiceInfo(entityCode);
        this.region = writeServiceInfo.getRegion();
        this.queueName = writeServiceInfo.getQueueName();
        this.handleClassName = writeServiceInfo.getHandleClassName();
    }

    /**
     * 子类有特殊说明 要重写
     *
     * @return
     */
    protected String getNeedHandleDesc() {
        return "";
    }

    private void initMicConfigDynamicObject() {
        this.entityConfig = MicConfigServiceHelper.getMicConfigByEntityCode(this.entityCode);
        // The app-level config is found through the entity's app id and serves as the fallback in
        // getMicConfig.
        this.appConfig = MicConfigServiceHelper.getMicConfigByAppId((String) EntityMetadataCache
                .getDataEntityType(this.entityCode).getAppId());
    }

    /**
     * 模板方法
     * 作用：使用不同的执行操作方法统一对外方法名称
     * 最终调用doHandle();
     */
    public boolean handle() {
        // 初始化相关信息
        this.init();
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("正在进行{}操作,缓存表编码为{},任务Id为{}","AbstractInitHandle_1","hrmp-hric-business"), this.getHandleDesc(),
                    this.getMidTableNumber(),
                    this.getTaskId());
        }
        // Stored before doHandle() runs, so subclasses can read the count of rows matching
        // getQFilters() through getCount().
        this.count = LogUtils.printCostLog(ResManager.loadKDString("获取满足条件的结果总数","AbstractInitHandle_2","hrmp-hric-business"), () -> {
            return InitMidTableServiceHelper.queryCount(this.getMidTableNumber(), this.getQFilters());
        });
        this.doHandle();
        return this.handleSuccess;
    }

    /**
     * 发送Start TASK消息，初始化完成
     *
     * @param taskList
     */
    protected void startTask(List<DynamicObject> taskList) {
        doStartTask(taskList);
    }

    private void doStartTask(List<DynamicObject> taskList) {
        // Region and queue come from initRequestInfo, so init() must have run before startTask is
        // called.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(this.getRegion(),
                this.getQueueName());
        TXHandle required = TX.required();
        try {
            // Task rows, callback info and publishes share the transaction opened above. Any
            // exception marks it for rollback and is rethrown as a KDHricException asking the user
            // to retry.
            new HRBaseServiceHelper("hric_exectask").save(taskList.toArray(new DynamicObject[0]));
            this.saveOtherInfo(taskList);

            OperateEnum operate = OperateEnum.getOperateEnumByOperateType(this.getOperateType());
            // For CHECK and SYNC the first task is saved but not published. Example: three CHECK
            // tasks publish two messages, while three tasks of another type publish three.
            for (int i = 0; i < taskList.size(); ++i) {
                // 对于一些特殊的Handle需要进行一些处理
                if (i == 0 && (OperateEnum.CHECK == operate || OperateEnum.SYNC == operate)) {
                    // do nothing 先不发送第一条消息
                } else {
                    DynamicObject execTask = taskList.get(i);
                    InitInParam initInParam = this.getInitInParam(operate, execTask);
                    pub.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initInParam));
                }
            }
        } catch (Exception ex) {
            required.markRollback();
            LOG.error(ex);
            throw new KDHricException(ResManager.loadKDString("保存任务信息异常，请稍后重试","AbstractInitHandle_3","hrmp-hric-business"));
        } finally {
            required.close();
            pub.close();
        }
    }

    /**
     * 获取初始化方法请求参数
     *
     * @param operate
     * @param execTask
     * @return
     */
    protected InitInParam getInitInParam(OperateEnum operate, DynamicObject execTask) {
        long id = execTask.getLong("id");
        InitInParam initInParam = new InitInParam();
        initInParam.setExecTaskId(id);
        initInParam.setEntityNumber(this.getEntityCode());
        // The batch number is the outer task id, shared by every sub-task message from this
        // handle.
        initInParam.setBatchNumber(this.getTaskId());
        initInParam.setMethod(operate.getMethod());
        initInParam.setHandleClassName(this.getHandleClassName());
        initInParam.setOther(Maps.newHashMap());
        // Passes the entity-to-task mapping and the skip-business-validation switch to the
        // receiving service through the other map.
        initInParam.getOther().put("hric$subTaskInitBatchMap", handleInfo.getEntityTaskIdMapping());
        initInParam.getOther().put("common$skip.biz.validate", BaseConfigServiceHelper.isSkipBizValidate());
        return initInParam;
    }

    protected String getRegion() {
        return this.region;
    }

    protected String getQueueName() {
        return this.queueName;
    }

    private String getHandleClassName() {
        return this.handleClassName;
    }


    public DynamicObject buildTask(int count, long startId, long endId, QFilter qFilter, long pid,Integer pageSize) {
        DynamicObject dy = new HRBaseServiceHelper("hric_exectask").generateEmptyDynamicObject();
        // The generated id doubles as the task number.
        dy.set("id", ORM.create().genLongId(dy.getDataEntityType()));
        dy.set("number", String.valueOf(dy.get("id")));
        dy.set("batchnumber", this.getTaskId());
        dy.set("count", count);
        dy.set("pid", pid);
        // New tasks start with status A; InitResultCallbackConsumer sets status G on recorded
        // failures.
        dy.set("taskstatus", "A");
        dy.set("operatetype", this.getOperateType());
        dy.set("taskstarttime", new Date());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setBussinessKey(this.getBussinessKey());
        taskInfo.setGroupByKey(this.getGroupByKey());
        taskInfo.setStartId(startId);
        taskInfo.setEndId(endId);
        // taskinfo holds the work unit as JSON: id range, serialized filter, key fields, table and
        // entity codes, task mapping and pageSize. A serialization failure aborts with a
        // KDHricException.
        taskInfo.setQfilter(qFilter.toSerializedString());
        taskInfo.setMidTableNumber(this.getMidTableNumber());
        taskInfo.setEntityNumber(this.getEntityCode());
        taskInfo.setTaskMapping(handleInfo.getEntityTaskIdMapping());

        taskInfo.setPageSize(pageSize);

        try {
            dy.set("taskinfo", JSONUtils.toString(taskInfo));
        } catch (IOException e) {
            LOG.error(e);
            throw new KDHricException(ResManager.loadKDString("构建任务异常","AbstractInitHandle_4","hrmp-hric-business"));
        }
        return dy;
    }

    public String getBussinessKey() {
        return this.bussinessKey;
    }

    public String getGroupByKey() {
        return this.groupByKey;
    }

    public String getBussinessKeyQuery() {
        return this.bussinessKeyQuery;
    }

    public String getBussinessKeyAndGroupByKeyQuery() {
        // With no group fields the result keeps a trailing comma, e.g. "a,b" and "" give "a,b,".
        return this.bussinessKeyQuery + ',' + this.groupByKeyQuery;
    }

    private void initTemplateKey() {
        String uniqueKey = this.getInitTemplateDynamicObject().getString("uniquestring");
        // Items are trimmed and empty ones dropped, then sorted, so the key does not depend on
        // field order in the template. Example: " b, a ,," becomes [a, b], giving bussinessKey
        // "a|b" and bussinessKeyQuery "a,b".
        Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
        List<String> numberList = Lists.newArrayList(splitter.splitToList(uniqueKey));
        Collections.sort(numberList);
        this.bussinessKey = Joiner.on('|').skipNulls().join(numberList);
        this.bussinessKeyQuery = Joiner.on(',').skipNulls().join(numberList);
        // 分组字段
        String groupByKeyStr = this.getInitTemplateDynamicObject().getString("groupfield");
        List<String> groupByKeyList = Lists.newArrayList(splitter.splitToList(groupByKeyStr));
        Collections.sort(groupByKeyList);
        // Group fields get the same treatment: '|' joins them for the key and ',' joins them for
        // the query column list.
        this.groupByKey = Joiner.on('|').skipNulls().join(groupByKeyList);
        this.groupByKeyQuery = Joiner.on(",").skipNulls().join(groupByKeyList);
    }

    /**
     * 子类实现
     *
     * @return
     */
    protected abstract String getOperateType();

    /**
     * 子类实现
     *
     * @return
     */
    protected abstract String getHandleDesc();

    /**
     * 获取基础过滤条件
     *
     * @return
     */
    protected QFilter getQFilter() {
        // Restricts rows to this outer task and to an initstatus in the handle's status list.
        return new QFilter("hrictaskid", "=", this.getTaskId()).and(this
                .getNormalStatusQFilter());
    }

    protected QFilter[] getQFilters() {
        return this.getQFilter().toArray();
    }

    protected QFilter getNormalStatusQFilter() {
        return new QFilter("initstatus", "in", handleInfo.getHandleStatusList());
    }

    protected void saveOtherInfo(List<DynamicObject> taskList) {
        // The callback record, if any, takes the first task's id, so taskList must not be empty.
        this.saveCallbackInfo(taskList.get(0));
    }

    protected void saveCallbackInfo(DynamicObject dynamicObject) {
        DynamicObject callbackObject = this.getHandleInfo().getCallbackObject();
        if (Objects.isNull(callbackObject)) {
            return;
        }
        // Without a task the callback record gets a freshly generated id.
        callbackObject.set("id", dynamicObject != null ? dynamicObject.get("id") :
                ID.genLongId());
        ExecTaskCallbackService.getInstance().save(callbackObject);
    }

    /**
     * 获取指定表对应的实体对象编码
     *
     * @return
     */
    public String getEntityCode() {
        return entityCode;
    }

    /**
     * 获取需要处理的数据量，并分发任务
     */
    protected abstract void doHandle();

    /**
     * 获取中间表的编码
     *
     * @return
     */
    public String getMidTableNumber() {
        return this.handleInfo.getMidTableNumber();
    }

    /**
     * 获取最外层的任务id
     *
     * @return
     */
    public long getTaskId() {
        return this.handleInfo.getTaskId();
    }

    public DynamicObject getEntityConfig() {
        return entityConfig;
    }

    public DynamicObject getInitTemplateDynamicObject() {
        return initTemplateDynamicObject;
    }

    public MidTableHandleInfo getHandleInfo() {
        return handleInfo;
    }

    public int getCount() {
        return this.count;
    }

    protected DynamicObject getMicConfig() {
        // Entity-level config wins; the app-level config is used only when the entity has none.
        if (!Objects.isNull(this.entityConfig)) {
            return this.entityConfig;
        }
        return this.appConfig;
    }

}
