/*
 * Picks the clear implementation from the plan's strategy, so callers can run startClear without
 * knowing the strategy type.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * 按方案的清理策略类型选择清理方式：A 按天，B 按条数
 */
public class DataClearFactory {

    public static AbstractDataClear get(DynamicObject dataClear) {
        DynamicObject strategy = dataClear.getDynamicObject("strategy");
        // A missing strategy yields a null type and falls through to the exception naming the plan
        // number, as does any type other than A or B.
        String strategyType = strategy == null ? null : strategy.getString("strategytype");
        if ("A".equals(strategyType)) {
            return new DaysDataClear(dataClear);
        }
        if ("B".equals(strategyType)) {
            return new CountDataClear(dataClear);
        }
        throw new KDHricException(String.format("清理方案%s的清理策略不支持", dataClear.getString("number")));
    }
}
