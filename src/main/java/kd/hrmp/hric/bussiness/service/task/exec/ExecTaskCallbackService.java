/*
 * Eager singleton giving save and lookup access to hric_exectaskcallback records through one
 * shared service helper.
 */
package kd.hrmp.hric.bussiness.service.task.exec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 执行任务回调信息（hric_exectaskcallback），id 与总任务 id 相同
 */
public class ExecTaskCallbackService {

    private static final ExecTaskCallbackService INSTANCE = new ExecTaskCallbackService();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectaskcallback");

    public static ExecTaskCallbackService getInstance() {
        return INSTANCE;
    }

    public void save(DynamicObject callbackObject) {
        serviceHelper.saveOne(callbackObject);
    }

    public DynamicObject get(Long execTaskId) {
        // Loads only id and callbackhandle; CallbackHandleFactory passes the root task id here.
        return serviceHelper.queryOne("id, callbackhandle", execTaskId);
    }
}
