/*
 * Consumes result messages of asynchronous initialization sub-tasks and records their outcome.
 * onMessage parses the JSON body into an InitOutParam, holds a distributed lock keyed by account
 * and batch number, and delegates to doHandle; a false result discards the message. A reported
 * failure, or a failure to store the body, is written onto the hric_exectask row with status G.
 * Otherwise the raw body is stored as the task's return message and the matching callback handler
 * runs inside a required transaction. The batch's "transaction_detail_sign" cache entry is removed
 * once a body is stored and set to 0 when a failure is recorded.
 */
package kd.hrmp.hric.bussiness.service.mq;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.back.CallbackHandleFactory;
import kd.hrmp.hric.bussiness.service.back.ICallbackHandle;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * <p>异步执行批处理结果回调消费类</p>
 */
public class InitResultCallbackConsumer implements MessageConsumer {

    private static Log LOG = LogFactory.getLog(InitResultCallbackConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        InitOutParam initOutParam = this.parseBody(body);
        if (initOutParam == null) {
            LOG.error("parseBody Error, discard message, messageId:{}, body:{}", messageId, body);
            acker.discard(messageId);
            return;
        }
        LOG.info("init_processing_message, messageId:{}, resend:{}, execTaskId:{}", messageId, resend, initOutParam.getExecTaskId());
        // Result messages of one batch within one account are handled one at a time; the lock is
        // released in finally even if handling throws.
        DLock dLock = DLock.create(this.getDLockKey(initOutParam));
        dLock.lock();
        try {
            if (!this.doHandle(initOutParam, acker, messageId, body)) {
                LOG.warn("discard messageId : {}", messageId);
                acker.discard(messageId);
            } else {
                acker.ack(messageId);
            }
        } finally {
            dLock.unlock();
        }
    }

    /**
     * Business failures and a failed return-message save are recorded on the task and return true,
     * so the message is acknowledged. False comes only from the handler's own result or from an exception
     * it throws.
     */
    private boolean doHandle(InitOutParam initOutParam, MessageAcker acker, String messageId, Object body) {
        // 出现异常返回success，避免无限重发
        if (!initOutParam.isSuccess()) {
            this.handleBizException(initOutParam);
            return true;
        }
        if (!this.saveRtnMsg(initOutParam, body)) {
            return true;
        }
        ICallbackHandle callbackHandle = CallbackHandleFactory.getCallbackHandle(initOutParam);
        boolean success = true;
        // The handler runs in a required transaction, and an exception marks it for rollback.
        // Caches of the handler's exec tasks are refreshed after the transaction closes unless an
        // exception occurred, which includes the case where handle() returns false.
        TXHandle required = TX.required();
        try {
            return callbackHandle.handle();
        } catch (Throwable ex) {
            LOG.error("handle callback error, messageId: {}", messageId, ex);
            success = false;
            required.markRollback();
            return false;
        } finally {
            required.close();
            if (success) {
                callbackHandle.getExecTaskCacheHandleList().forEach(execTaskCacheInfo -> execTaskCacheInfo.refreshCache());
            }
        }
    }

    private boolean saveRtnMsg(InitOutParam initOutParam, Object body) {
        try {
            // The returned batch number keys the cache sign cleared next. Any exception here
            // becomes a recorded task failure instead of propagating.
            Long batchNumber = InitExecTaskServiceHelper.saveRtnMsg(initOutParam.getExecTaskId(), body);
            HricCacheUtils.remove("transaction_detail_sign" + batchNumber);
        } catch (Exception ex) {
            initOutParam.getExtendMap().put("errorMsg", ex.getMessage());
            this.handleBizException(initOutParam);
            return false;
        }
        return true;
    }

    /**
     * 出现错误时，不重发，将错误记录到任务结果中。
     *
     * @param initOutParam
     */
    private void handleBizException(InitOutParam initOutParam) {
        LOG.warn(ResManager.loadKDString("业务侧异常, 异常信息:{}", "InitResultCallbackConsumer_0", "hrmp-hric-business"),
                initOutParam.getExtendMap().get("errorMsg"));
        // Only the columns being updated, plus batchnumber for the cache key, are loaded; the
        // error text goes into result and status G marks the task failed.
        DynamicObject task = new HRBaseServiceHelper("hric_exectask").queryOne("id, taskstatus, result, result_tag, batchnumber",
                new QFilter("id", "=", initOutParam.getExecTaskId()).toArray());
        HricDynamicObjectUtils.setBigText(task, "result", (String) initOutParam.getExtendMap().get("errorMsg"));
        task.set("taskstatus", "G");
        HricCacheUtils.put("transaction_detail_sign" + task.getLong("batchnumber"), 0L);
        new HRBaseServiceHelper("hric_exectask").save(new DynamicObject[]{task});
    }

    /**
     * dlock key.
     *
     * @param initOutParam
     * @return
     */
    protected String getDLockKey(InitOutParam initOutParam) {
        // Example: account id A and batch number 42 give A + "init_task_handle_callback_42".
        return CacheKeyUtil.getAcctId() + "init_task_handle_callback_"
                + initOutParam.getBatchNumber();
    }

    private InitOutParam parseBody(Object body) {
        try {
            String content = (String) body;
            if (HRStringUtils.isNotEmpty(content)) {
                // Only the first 200 characters are logged for long bodies. A body that fails JSON
                // mapping yields null, which onMessage discards.
                if (content.length() > 200) {
                    LOG.info("message_body_{}", content.substring(0, 200));
                } else {
                    LOG.info("message_body_{}", content);
                }
            }
            return JSONUtils.cast(content, InitOutParam.class);
        } catch (IOException ex) {
            LOG.error(ex);
            return null;
        }
    }
}
