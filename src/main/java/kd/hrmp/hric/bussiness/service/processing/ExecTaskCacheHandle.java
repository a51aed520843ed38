/*
 * Keeps a per-batch running total of finished counts in the HricCacheUtils cache: a non-root
 * handle adds its count to the batch's total, a root handle deletes the total, and a handle
 * without a batch number does nothing.
 */
package kd.hrmp.hric.bussiness.service.processing;

import java.util.Objects;

import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * 执行任务完成后的缓存刷新：累加批次已完成数量，根任务完成时清除
 */
public class ExecTaskCacheHandle {

    private static final String FINISH_COUNT_KEY = "exectask_finish_count_";

    private Long count;

    private Boolean root;

    private Long batchNumber;

    public ExecTaskCacheHandle() {
    }

    public ExecTaskCacheHandle(Long count, Boolean root, Long batchNumber) {
        this.count = count;
        this.root = root;
        this.batchNumber = batchNumber;
    }

    /**
     * An empty handle (no batch) changes nothing.
     */
    public void refreshCache() {
        if (Objects.isNull(batchNumber)) {
            return;
        }
        String key = FINISH_COUNT_KEY + batchNumber;
        if (Boolean.TRUE.equals(root)) {
            HricCacheUtils.remove(key);
            return;
        }
        Long finishCount = HricCacheUtils.get(key, Long.class);
        // A missing total or count counts as 0, e.g. a cached 2000 plus count 1000 stores 3000
        // under exectask_finish_count_5 for batch 5.
        HricCacheUtils.put(key, (finishCount == null ? 0L : finishCount) + (count == null ? 0L : count));
    }
}
