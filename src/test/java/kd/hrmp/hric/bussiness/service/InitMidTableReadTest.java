/*
 * Tests the read helpers over the hric_userinitmidtable mid table and its related configuration.
 * They cover row counts and paging, counts per init status, grouping of repeated unique-field
 * values, base-data lookup, field mapping, integration config and the validated-status handle.
 * addRows seeds batch 6001 once for the whole class: M1 and M2 named Same, M3 named Other in
 * status C, and two users whose number and name overlap. Other tests add rows under 6002 and 6003
 * so their counts stay separate from 6001.
 */
package kd.hrmp.hric.bussiness.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.example.HricExample;

public class InitMidTableReadTest extends HricTestBase {

    private static final String MID = "hric_userinitmidtable";

    @BeforeClass
    public static void addRows() {
        for (String[] row : new String[][]{{"M1", "Same"}, {"M2", "Same"}, {"M3", "Other"}}) {
            HricExample.addMidRow(6001L, row[0], row[1]);
        }
        // Only M3 is moved to C, which gives the status counts two different values: 2 rows in A
        // and 1 in C.
        DB.execute("update t_hric_userinitmidtable set finitstatus = 'C' where fnumber = 'M3'", null);
        // User 2's name is K1, the same text as user 1's number, so a lookup for K1 can match one
        // user by number and the other by name.
        DB.execute("insert into t_bos_user (fid, fnumber, fname) values (1, 'K1', 'Kim'), (2, 'K2', 'K1')", null);
    }

    @Test
    public void pagesCountsAndStatusCounts() {
        QFilter taskFilter = new QFilter("hrictaskid", "=", 6001L);
        assertEquals(3, InitMidTableServiceHelper.queryCount(MID, taskFilter.toArray()));
        // Sorted by number, page index 1 with page size 2 skips M1 and M2 and leaves M3 first.
        DynamicObject[] page = InitMidTableServiceHelper.queryPageCollection(MID, "number", taskFilter.toArray(), 1, 2);
        assertEquals("M3", page[0].getString("number"));
        Map<String, Long> statusCount = InitMidTableServiceHelper.queryCountGroupByStatus(MID, taskFilter);
        assertEquals(Long.valueOf(2L), statusCount.get("A"));
        assertEquals(Long.valueOf(1L), statusCount.get("C"));
    }

    @Test
    public void uniqueCheckOnLocalizedField() {
        Set<Long> repeated = InitMidTableServiceHelper.queryUniqueFieldGroup(Collections.singleton("fname"), "name", "fname",
                MID, 6001L, null);
        // Grouping by the localized name finds the two rows named Same; M3, named Other, is
        // unique, so 2 ids come back.
        assertEquals(2, repeated.size());
        // Numbers M1 to M3 are all distinct, so grouping on number returns no ids.
        assertEquals(0, InitMidTableServiceHelper.queryUniqueFieldGroup(Collections.emptySet(), "number", "fnumber",
                MID, 6001L, null).size());
        // Task 6003: two rows repeat name and number; Solo shares the number only and is
        // localized twice with the same name.
        for (String name : new String[]{"Dup", "Dup", "Solo"}) {
            HricExample.addMidRow(6003L, "N1", name);
        }
        // Adds a second locale row for Solo in the _l table with the same name. The expected
        // counts of 2 below show that Solo is not reported as repeated because of it.
        DB.execute("insert into t_hric_userinitmidtable_l (fpkid, fid, flocaleid, fname)"
                + " select 9003, fid, 'en_US', fname from t_hric_userinitmidtable_l where fname = 'Solo'", null);
        // By name alone, only the two Dup rows repeat.
        assertEquals(2, InitMidTableServiceHelper.queryUniqueFieldGroup(Collections.singleton("fname"), "name", "fname",
                MID, 6003L, null).size());
        // By name and number together the result is still 2: Solo shares N1 with the Dup rows but
        // not their name.
        assertEquals(2, InitMidTableServiceHelper.queryUniqueFieldGroup(Collections.singleton("fname"), "name,number", "fname,fnumber",
                MID, 6003L, null).size());
    }

    @Test
    public void baseDataLookupByNumberThenName() {
        List<DynamicObject> users = InitMidTableServiceHelper.loadBaseDataFromDB("bos_user",
                new HashSet<>(Arrays.asList("K1", "Kim")), "user", MID, "id,number,name");
        // K1 matches user 1 by number and user 2 by name, and Kim matches user 1 by name; the
        // result lists ids 1 and 2 once each, in that order.
        assertEquals(Arrays.asList(1L, 2L), users.stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
        // Maps bos_user to the filter name = 'Kim', with the quote doubled for SQL, so the next
        // lookup for K1 keeps only user 1.
        DB.execute("merge into t_hric_baseconfig key (fnumber) values (2, 'hrpi_filter_field', '{\"bos_user\":\"name = ''Kim''\"}')", null);
        try {
            assertEquals(1, InitMidTableServiceHelper.loadBaseDataFromDB("bos_user", Collections.singleton("K1"), "user", MID, "id").size());
        } finally {
            // The config is removed in finally so the filter does not stay in place for later
            // tests if the assertion fails.
            DB.execute("delete from t_hric_baseconfig where fnumber = 'hrpi_filter_field'", null);
        }
    }

    @Test
    public void mappingFromTemplate() {
        Map<String, String> mapping = InitMidTableServiceHelper.getMidTableAndEntityMapping(MID);
        // getMidTableAndEntityMapping is keyed by entity.field with the mid-table field as value;
        // the WithoutName variant is keyed the other way round.
        assertEquals("number", mapping.get("bos_user.number"));
        assertEquals("bos_user.name", InitMidTableServiceHelper.getMidTableAndEntityMappingWithoutName(MID).get("name"));
    }

    @Test
    public void micConfigAndWriteService() {
        assertEquals("用户-示例方案", MicConfigServiceHelper.getImplementNameByAppScope("bos_user"));
        // An entity with no config gives null rather than a name.
        assertNull(MicConfigServiceHelper.getImplementNameByAppScope("hric_none"));
        assertEquals(0, MicConfigServiceHelper.getMicConfigsByEntityNumber("id", Collections.singletonList("bos_user"),
                Collections.singletonList(1L)).length);
        assertEquals("hric_testbiz_queue", MicConfigServiceHelper.getWriteServiceInfo("bos_user").getQueueName());
        // hrpi_person gets no config of its own. The inserted row, with a blank app scope and app
        // hrmp matching the entity object's last column, supplies app_queue, so the lookup falls
        // back from entity to app.
        DB.execute("insert into t_bos_entityobject values ('hrpi_person', 'hrpi_person', 'person', 'hrmp')", null);
        DB.execute("insert into t_hric_micconfig (fid, fappscope, fapprel, fqueuename) values (3, ' ', 'hrmp', 'app_queue')", null);
        assertEquals("app_queue", MicConfigServiceHelper.getWriteServiceInfo("hrpi_person").getQueueName());
    }

    @Test
    public void validatedStatusHandleSetsSuccessStatus() {
        HricExample.addMidRow(6002L, "N1", "N1");
        ExecTaskCallbackBo callbackBo = new ExecTaskCallbackBo();
        callbackBo.setOperateType(OperateEnum.CHECK.getOperateType());
        callbackBo.setHandleStatusList(Collections.singletonList("A"));
        // Runs the handle directly on batch 6002 with a CHECK callback that lists status A; the
        // row moves to E and no task row is written.
        new ChangeValidatedStatusHandle(new MidTableHandleInfo(6002L, MID, callbackBo)).handle();
        assertEquals("E", string("select finitstatus from t_hric_userinitmidtable where fhrictaskid = 6002"));
        assertEquals(0, count("select count(1) from t_hric_exectask where fbatchnumber = 6002"));
    }
}
