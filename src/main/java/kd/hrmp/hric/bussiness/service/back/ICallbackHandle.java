/*
 * Contract for init result callbacks built by CallbackHandleFactory: a boolean handle step plus a
 * list of ExecTaskCacheHandle objects.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.List;

import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;

/**
 * 初始化结果回调处理
 */
public interface ICallbackHandle {

    boolean handle();

    List<ExecTaskCacheHandle> getExecTaskCacheHandleList();
}
