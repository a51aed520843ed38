/*
 * Holds one shared fixed pool of two daemon threads named hric-distribute-task, used for splitting
 * tasks into sub tasks; daemon threads do not keep the JVM alive.
 */
package kd.hrmp.hric.bussiness.service.factory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 初始化中心线程池
 */
public class ThreadPoolFactory {

    private static final ExecutorService DISTRIBUTE_TASK_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "hric-distribute-task");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 分片任务线程池
     */
    public static ExecutorService getDistributeTaskExecutor() {
        return DISTRIBUTE_TASK_EXECUTOR;
    }
}
