/*
 * Stand-in for the host platform's history model: an entity that keeps versions (has an
 * iscurrentversion property) is looked up on its current version only; others get no extra filter.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisInitReturnBo buildImportFilter(String entityCode, String fieldName, String entityType) {
        boolean versioned = EntityMetadataCache.getDataEntityType(entityType).findProperty("iscurrentversion") != null;
        return new HisInitReturnBo(versioned ? new QFilter("iscurrentversion", "=", "1") : null);
    }
}
