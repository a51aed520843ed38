/*
 * Picks how an init result is reported: it loads the execution task, finds the root task's
 * callback record, and either returns the default status handle or instantiates the class named in
 * that record reflectively with the output parameter and the task.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.task.exec.ExecTaskCallbackService;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * 回调处理工厂：总任务登记了回调处理类时用该类，否则回推中间表状态
 */
public class CallbackHandleFactory {

    public static ICallbackHandle getCallbackHandle(InitOutParam outParam) {
        DynamicObject execTask = InitExecTaskServiceHelper.getExecTaskById(outParam.getExecTaskId());
        // A task with pid 0 is its own root, while a sub task with pid 7 reads callback record 7,
        // since callback records share the root task's id.
        long rootId = execTask.getLong("pid") == 0L ? execTask.getLong("id") : execTask.getLong("pid");
        DynamicObject callbackObject = ExecTaskCallbackService.getInstance().get(rootId);
        if (Objects.isNull(callbackObject) || HRStringUtils.isEmpty(callbackObject.getString("callbackhandle"))) {
            return new ResultStatusCallbackHandle(outParam, execTask);
        }
        try {
            // The named class needs a public (InitOutParam, DynamicObject) constructor; any
            // reflection failure is rethrown as KDHricException with its message.
            return (ICallbackHandle) Class.forName(callbackObject.getString("callbackhandle"))
                    .getConstructor(InitOutParam.class, DynamicObject.class).newInstance(outParam, execTask);
        } catch (ReflectiveOperationException e) {
            throw new KDHricException(e.getMessage());
        }
    }
}
