/*
 * Checks service lookup through ServiceFactory, operate lookup in OperateEnum, the enable filter
 * on config reads together with its SQL text, and the long-text split. All of it runs against the
 * database that HricTestBase prepares once for the class.
 */
package kd.hrmp.hric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IContractAnnexEntityService;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.ContractAnnexDomainServiceImpl;
import kd.hrmp.hric.bussiness.domain.entityservice.init.impl.ContractAnnexEntityServiceImpl;
import kd.hrmp.hric.bussiness.service.MicConfigServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;

public class ServiceFactoryAndCommonTest extends HricTestBase {

    @Test
    public void resolvesDomainAndEntityServicesByInterfaceName() {
        // Lookup works both by interface class and by the interface's simple name given as a
        // string.
        assertTrue(ServiceFactory.getService(IContractAnnexDomainService.class) instanceof ContractAnnexDomainServiceImpl);
        assertTrue(ServiceFactory.getService("IContractAnnexEntityService") instanceof ContractAnnexEntityServiceImpl);
        // Two lookups of the same interface must give equal results.
        assertEquals(ServiceFactory.getService(IContractAnnexEntityService.class), ServiceFactory.getService(IContractAnnexEntityService.class));
    }

    /**
     * Any RuntimeException subclass passes, so this does not pin the exception type.
     */
    @Test(expected = RuntimeException.class)
    public void unknownServiceNameIsRejected() {
        ServiceFactory.getService("INoSuchService");
    }

    @Test
    public void operateTypeLookup() {
        assertEquals(OperateEnum.SYNC, OperateEnum.getOperateEnumByOperateType("sync"));
        assertEquals("save", OperateEnum.getOperateEnumByOperateType("sync").getMethod());
        // An unknown operate type gives null rather than an exception.
        assertNull(OperateEnum.getOperateEnumByOperateType("nosuch"));
    }

    @Test
    public void enableFilterLeavesOutDisabledConfig() {
        // Row 2 shares appscope bos_user with config 1 but has fenable '0'. Only config 1 must
        // come back, even though the caller passes no enable condition.
        kd.bos.db.DB.execute("insert into t_hric_micconfig (fid, fappscope, fapprel, fenable) values (2, 'bos_user', ' ', '0')", null);
        DynamicObject[] configs = MicConfigServiceHelper.getBatchMicConfig("id", new QFilter("appscope", "=", "bos_user"));
        assertEquals(1, configs.length);
        assertEquals(1L, configs[0].getLong("id"));
        // getFilterSql returns (fenable = '1') and (fid in (1,2)) without outer parentheses, so
        // the test adds them. enable maps to fenable, id maps to the primary key column fid, and
        // the Long values are written bare.
        assertEquals("((fenable = '1') and (fid in (1,2)))",
                "(" + QFilterUtils.getFilterSql(QFilterUtils.getEnableQFilter().and(new QFilter("id", "in", new Long[]{1L, 2L})), "hric_micconfig") + ")");
    }

    @Test
    public void bigTextKeepsWholeTextInTag() {
        DynamicObject task = new DynamicObject();
        // Builds 300 x characters by replacing the zero chars of a fresh 300-char array.
        String text = new String(new char[300]).replace('\0', 'x');
        HricDynamicObjectUtils.setBigText(task, "result", text);
        // The plain field keeps 255 characters while the tag keeps all 300.
        assertEquals(255, task.getString("result").length());
        assertEquals(text, task.getString("result_tag"));
    }
}
