/*
 * Builds a strategy's display text as a lazy message: days or keepcount is read when buildMsg
 * runs, not when get is called.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * 按清理策略类型生成策略文案
 */
public class DataClearStrategyMsgFactory {

    public interface DataClearStrategyMsg {
        String buildMsg();
    }

    public static DataClearStrategyMsg get(DynamicObject strategy) {
        String strategyType = strategy == null ? null : strategy.getString("strategytype");
        if ("A".equals(strategyType)) {
            return () -> String.format("清理%d天前的数据", strategy.getInt("days"));
        }
        if ("B".equals(strategyType)) {
            return () -> String.format("保留最近%d条数据", strategy.getInt("keepcount"));
        }
        // A null strategy also ends here.
        throw new KDHricException("清理策略不存在或类型不支持");
    }
}
