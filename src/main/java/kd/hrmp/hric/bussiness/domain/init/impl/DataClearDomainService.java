/*
 * Runs data clear schemes and maintains their logs and strategy messages. Clearing one object
 * hands it to the clearer that DataClearFactory picks. The list and all-scheme variants load
 * scheme records and pass each one through that same method. deleteDataClearLog reconciles stored
 * logs against an edited scheme. getDataClearStrategy builds strategy texts through
 * DataClearStrategyMsgFactory and caches them per thread until clearStrategyCache is called.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.ISchScheduleEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntryEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearStrategyEntityService;
import kd.hrmp.hric.bussiness.domain.init.IDataClearDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.DataClearFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.DataClearStrategyMsgFactory;
import kd.hrmp.hric.common.constants.AppConstants;

public class DataClearDomainService implements IDataClearDomainService {

    private final static Log LOG = LogFactory.getLog(DataClearDomainService.class);

    private final IDataClearEntityService iDataClearEntityService = ServiceFactory.getService(IDataClearEntityService.class);
    private final IDataClearStrategyEntityService iDataClearStrategyEntityService = ServiceFactory.getService(IDataClearStrategyEntityService.class);
    /**
     * Static, so every instance used on the same thread shares one id-to-message cache.
     */
    private final static ThreadLocal<Map<Long, String>> threadLocal = new ThreadLocal<>();
    private final IDataClearLogEntityService iDataClearLogEntityService = ServiceFactory.getService(IDataClearLogEntityService.class);
    private final IDataClearLogEntryEntityService iDataClearLogEntryEntityService = ServiceFactory.getService(IDataClearLogEntryEntityService.class);
    private final ISchScheduleEntityService iSchScheduleEntityService = ServiceFactory.getService(ISchScheduleEntityService.class);

    /**
     * Schedule number whose text description getSchTxtDesc returns.
     */
    private final String SCH_NUMBER = "hric_dataclear_SKDP_S";

    @Override
    public void clear(DynamicObject dataClearObj) {
        DataClearFactory.get(dataClearObj).startClear();
    }

    @Override
    public void clear(List<Long> dataClearIdList) {
        doClear(iDataClearEntityService.listByIdList(dataClearIdList));
    }

    @Override
    public void clearAll() {
        doClear(iDataClearEntityService.listAll());
    }

    @Override
    public void deleteDataClearLog(DynamicObject entryEntity) {
        // Loads the stored scheme with the passed object's id. The passed object's own entryentity
        // collection holds the entries that are kept.
        DynamicObject dataClear = iDataClearEntityService.getDataById("id", entryEntity.getLong("id"));
        Map<Long, DynamicObject> dataClearMap = entryEntity.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(it -> it.getLong("id"), Function.identity()));
        List<Long> idList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Stored entries missing from the passed object were removed, e.g. stored {1,2,3} against
        // passed {1,3} gives [2].
        dataClear.getDynamicObjectCollection("entryentity").forEach(it ->{
            if(!dataClearMap.containsKey(it.getLong("id"))){
                idList.add(it.getLong("id"));
            }
        });
        if (!CollectionUtils.isEmpty(idList)) {
            // 删除已不在当前分录中的分录对应的日志
            iDataClearLogEntryEntityService.deleteByDataClearEntryIdList(idList);
            // 查询dataClear下所有的日志
            DynamicObject[] dynamicObjects = iDataClearLogEntityService.queryByDataClearId(dataClear.getLong("id"));
            if(HRArrayUtils.isEmpty(dynamicObjects)){
                return;
            }
            List<Long> logIdList = new ArrayList<>(dynamicObjects.length);
            // Log entries were deleted first, so a log found empty here lost all its entries and
            // is then deleted as a whole.
            Arrays.stream(dynamicObjects).forEach(it->{
                if(CollectionUtils.isEmpty(it.getDynamicObjectCollection("entryentity"))){
                    logIdList.add(it.getLong("id"));
                }
            });
            if(!CollectionUtils.isEmpty(logIdList)){
                iDataClearLogEntityService.deleteLogByEntryEntityIdList(logIdList);
            }
        }
    }

    @Override
    public String getSchTxtDesc() {
        return iSchScheduleEntityService.getTxtDescByNumber(SCH_NUMBER);
    }

    private void doClear(List<DynamicObject> dataClearDynList) {
        // A null list is logged and skipped; an empty list clears nothing.
        if (dataClearDynList == null) {
            LOG.info("clear schema is empty");
            return;
        }
        for (DynamicObject dataClear : dataClearDynList) {
            // Each scheme goes through clear(DynamicObject), so it uses the clearer chosen by the
            // factory.
            clear(dataClear);
        }
    }

    /**
     * 获取清理策略文案
     */
    @Override
    public String getDataClearStrategy(Long id) {
        Map<Long, String> strategyMessageMap = threadLocal.get();
        // The first call on a thread creates the map and stores it.
        if (strategyMessageMap == null) {
            strategyMessageMap = Maps.newHashMap();
            threadLocal.set(strategyMessageMap);
        }
        // Only non-empty messages count as cached; an empty message is rebuilt with a new query on
        // every call.
        if(HRStringUtils.isNotEmpty(strategyMessageMap.get(id))){
            return strategyMessageMap.get(id);
        }
        // On a miss, loads the strategy, lets the factory-chosen builder produce the text, and
        // stores it under the id.
        DynamicObject dynamicObject = iDataClearStrategyEntityService.queryById(id);
        strategyMessageMap.put(id, DataClearStrategyMsgFactory.get(dynamicObject).buildMsg());
        return strategyMessageMap.get(id);
    }

    /**
     * 清除缓存
     */
    @Override
    public void clearStrategyCache() {
        // Removes this thread's map; without this call a reused thread keeps serving the old
        // messages.
        threadLocal.remove();
    }
}
