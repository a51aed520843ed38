/*
 * Drives whole batches through runOperate and checks the mid-table status after each step and the
 * users written to t_bos_user. It also checks how the result callback consumer handles a failure
 * message and a body that is not JSON. Each test uses its own batch number.
 */
package kd.hrmp.hric.bussiness.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.mq.MessageAcker;

import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.service.mq.InitResultCallbackConsumer;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.example.HricExample;

public class InitRoundTripTest extends HricTestBase {

    /**
     * Looks rows up by number alone, so numbers must not repeat across the batches used in this
     * class.
     */
    private static String status(String number) {
        return string("select finitstatus from t_hric_userinitmidtable where fnumber = ?", number);
    }

    @Test
    public void goodBatchIsCheckedSyncedAndFinished() {
        HricExample.addMidRow(7001L, "U101", "Ann");
        HricExample.addMidRow(7001L, "U102", "Ben");
        // Each step runs on the status the previous step left behind: INITCHECK on A, CHECK on C,
        // SYNC on E and FINISH on G.
        HricExample.runOperate(7001L, OperateEnum.INITCHECK, "A");
        HricExample.runOperate(7001L, OperateEnum.CHECK, "C");
        assertEquals("E", status("U101"));
        HricExample.runOperate(7001L, OperateEnum.SYNC, "E");
        assertEquals("G", status("U102"));
        // fhricbizid holds the new user's fid as text, hence the Long.valueOf before the user
        // lookup.
        String bizId = string("select fhricbizid from t_hric_userinitmidtable where fnumber = 'U102'");
        assertEquals("Ben", string("select fname from t_bos_user where fid = ?", Long.valueOf(bizId)));
        // fenable is 0 after SYNC and becomes 1 only after FINISH.
        assertEquals("0", string("select fenable from t_bos_user where fid = ?", Long.valueOf(bizId)));
        HricExample.runOperate(7001L, OperateEnum.FINISH, "G");
        assertEquals("K", status("U101"));
        assertEquals("1", string("select fenable from t_bos_user where fid = ?", Long.valueOf(bizId)));
        // Every task of the batch has to end in C.
        assertEquals(0, count("select count(1) from t_hric_exectask where fbatchnumber = 7001 and ftaskstatus <> 'C'"));
    }

    @Test
    public void rowRejectedByValidationKeepsItsMessage() {
        HricExample.addMidRow(7002L, "U201", "Dan");
        HricExample.addMidRow(7002L, "U207", "Eve");
        HricExample.runOperate(7002L, OperateEnum.CHECK, "A");
        assertEquals("E", status("U201"));
        // The expected message says a number may not contain the digit 7; U207 has one and U201
        // does not.
        assertEquals("F", status("U207"));
        assertEquals("编码不能有数字7", string("select finiterrormsg from t_hric_userinitmidtable where fnumber = 'U207'"));
    }

    @Test
    public void failedServiceCallFailsTaskAndBadBodyIsDiscarded() {
        // A task in status A is inserted by hand so the callback has task 7100 to update without
        // running an operation.
        DB.execute("insert into t_hric_exectask (fid, fbatchnumber, ftaskstatus, fpid) values (7100, 7003, 'A', 0)", null);
        List<String> acked = new ArrayList<>();
        List<String> discarded = new ArrayList<>();
        // Records message ids in lists so the test can see which messages were acked and which
        // were discarded.
        MessageAcker acker = new MessageAcker() {
            public void ack(String messageId) {
                acked.add(messageId);
            }

            public void discard(String messageId) {
                discarded.add(messageId);
            }
        };
        InitResultCallbackConsumer consumer = new InitResultCallbackConsumer();
        // A result with success false moves task 7100 to G, copies errorMsg boom into fresult, and
        // acks the message.
        consumer.onMessage("{\"execTaskId\":7100,\"batchNumber\":7003,\"success\":false,\"extendMap\":{\"errorMsg\":\"boom\"}}",
                "m1", false, acker);
        assertEquals("G", string("select ftaskstatus from t_hric_exectask where fid = 7100"));
        assertEquals("boom", string("select fresult from t_hric_exectask where fid = 7100"));
        // A body that cannot be parsed as JSON is discarded instead of acked.
        consumer.onMessage("not json", "m2", false, acker);
        assertEquals("[m1]", acked.toString());
        assertEquals("[m2]", discarded.toString());
    }
}
