/*
 * Removes the clear log entries that point at the given plan entries with one SQL delete on
 * t_hric_dataclearlogentry, run on the hric app's database route rather than through the entity
 * service.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntryEntityService;

/**
 * 清理日志分录（hric_dataclearlog 的 entryentity）
 */
public class DataClearLogEntryEntityServiceImpl extends AbstractBaseEntityService implements IDataClearLogEntryEntityService {

    public DataClearLogEntryEntityServiceImpl() {
        super("hric_dataclearlog");
    }

    @Override
    public void deleteByDataClearEntryIdList(List<Long> dataClearEntryIdList) {
        // Builds one placeholder per id and at least one: three ids give "?,?,?", so the statement
        // reads in (?,?,?).
        String placeholders = String.join(",", Collections.nCopies(Math.max(dataClearEntryIdList.size(), 1), "?"));
        HRDBUtil.execute(new DBRoute(AppMetadataCache.getAppInfo("hric").getDbRoute()),
                "delete from t_hric_dataclearlogentry where fdataclearentryid in (" + placeholders + ")", dataClearEntryIdList.toArray());
    }
}
