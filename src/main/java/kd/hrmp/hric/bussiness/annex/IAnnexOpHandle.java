/*
 * Contract for an annex initialisation handler: syncing persons into a batch, importing their
 * attachments through an integration scheme or a zip, and reporting progress and the count of
 * failed or waiting persons. The import and sync calls take parameter maps whose keys each
 * implementation reads.
 */
package kd.hrmp.hric.bussiness.annex;

import java.util.List;
import java.util.Map;

public interface IAnnexOpHandle {

    /**
     * 人员信息同步
     * @param annexInitType 附件初始化类型主键
     * @param batchNumber 人员同步批次号
     */
    void handlePersonSync(String annexInitType, Long batchNumber, List<String> zipParamMap);

    /**
     * 获取人员信息同步进度
     * @param map 自定义参数
     * @return int 进度
     */
    int getPersonSyncSchedule(Map<String, Object> map);

    /**
     * 通过集成方案导入
     * @param paramMap 入参map
     */
    void handleAnnexImporotByDi(Map<String, Object> paramMap);

    /**
     * 压缩包形式导入
     * @param paramMap 入参map
     */
    void handleAnnexImporotByZip(Map<String, Object> paramMap);

    /**
     * 获取附件导入进度
     * @param paramMap 自定义参数
     * @return int 进度
     */
    int getAnnexImportSchedule(Map<String, Object> paramMap);

    /**
     * 查询同步导入失败、待同步人员总数
     * @param batchNumber 人员同步批次号
     * @return 总数
     */
    int getFailAndWaitTotal(Long batchNumber);

}
