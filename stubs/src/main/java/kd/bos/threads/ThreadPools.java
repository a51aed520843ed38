/* Stand-in for the host platform's thread pools: runs the work on a pool thread that carries the caller's request context. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "hric-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnceIncludeRequestContext(String name, Runnable work, String appId) {
        RequestContext context = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(context);
            work.run();
        });
    }
}
