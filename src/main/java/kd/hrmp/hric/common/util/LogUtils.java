/*
 * Runs a supplier and logs at info level how many wall-clock milliseconds it took, then returns
 * the supplier's result unchanged.
 */
package kd.hrmp.hric.common.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 耗时日志
 */
public class LogUtils {

    private static final Log LOG = LogFactory.getLog(LogUtils.class);

    public static <T> T printCostLog(String desc, Supplier<T> supplier) {
        long start = System.currentTimeMillis();
        // If the supplier throws, the exception passes through and nothing is logged.
        T result = supplier.get();
        LOG.info("{} cost {} ms", desc, System.currentTimeMillis() - start);
        return result;
    }
}
