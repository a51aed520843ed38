package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 调度计划实体服务
 */
public interface ISchScheduleEntityService extends IBaseEntityService {

    /**
     * 调度计划的文字描述，计划不存在时为 null
     */
    String getTxtDescByNumber(String number);
}
