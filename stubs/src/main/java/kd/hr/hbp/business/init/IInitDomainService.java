/* Stand-in for the host's contract of an init business service: it is given the init message, then one of its methods runs, then its result is read. */
package kd.hr.hbp.business.init;

import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public interface IInitDomainService {
    void init(InitInParam initInParam);

    InitOutParam getInitOutParam();
}
