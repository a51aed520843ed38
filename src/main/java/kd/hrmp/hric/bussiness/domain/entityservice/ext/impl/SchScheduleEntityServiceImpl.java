/*
 * Looks up one sch_schedule record by its number and returns only its txtdesc text, or null when
 * queryOne finds no matching record.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.ISchScheduleEntityService;

public class SchScheduleEntityServiceImpl extends AbstractBaseEntityService implements ISchScheduleEntityService {

    public SchScheduleEntityServiceImpl() {
        super("sch_schedule");
    }

    @Override
    public String getTxtDescByNumber(String number) {
        // Only txtdesc is selected, so the loaded object carries no other schedule fields.
        DynamicObject schedule = queryOne("txtdesc", new QFilter("number", QCP.equals, number).toArray());
        return schedule == null ? null : schedule.getString("txtdesc");
    }
}
