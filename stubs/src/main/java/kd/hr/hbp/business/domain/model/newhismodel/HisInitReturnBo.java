/* Stand-in for the host platform's history-model answer: the extra filter for an import lookup. */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.orm.query.QFilter;

public class HisInitReturnBo {

    private final QFilter qFilter;

    public HisInitReturnBo(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getqFilter() {
        return qFilter;
    }
}
