/*
 * Tests implementation items: lookup by business sub-area and by id, validation of a compose
 * item's members, relations that follow disabled items, and linking single items to a compose. One
 * set of items is inserted for the whole class. Changes a test makes, such as disabling compose 3,
 * stay visible to tests that run after it.
 */
package kd.hrmp.hric.bussiness.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hrmp.hric.HricTestBase;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.init.IImplItemDomainService;

public class ImplItemDomainServiceTest extends HricTestBase {

    private final IImplItemDomainService implItemDomainService = ServiceFactory.getService(IImplItemDomainService.class);

    @BeforeClass
    public static void addItems() {
        // Items 1, 2 and 5 are singles in category 1, and item 2 is disabled; item 3 is a compose
        // in category 2 in sub-area 200.
        DB.execute("insert into t_hric_implitem (fid, fnumber, fenable, fbizsubarea, flistseq, fcategory, fentityobject) values"
                + " (1, 'single1', '1', 100, 2, '1', 'bos_user'), (2, 'single2', '0', 100, 1, '1', 'hrpi_person'),"
                + " (3, 'compose', '1', 200, 1, '2', 'bos_user'), (5, 'single5', '1', 300, 1, '1', 'bos_user')", null);
        // Compose 3 groups items 1, 2, 1 and 5, so item 1 appears twice.
        DB.execute("insert into t_hric_implitemgroup (fpkid, fid, fbasedataid) values (11, 3, 1), (12, 3, 2), (13, 3, 1), (14, 3, 5)", null);
        // Relation 21 belongs to single item 1 and relation 22 to compose 3, both on bos_user.
        DB.execute("insert into t_hric_implrelation (fid, fnumber, fimplitem, fentityobject, fenable) values"
                + " (21, 'r1', 1, 'bos_user', '1'), (22, 'r2', 3, 'bos_user', '1')", null);
    }

    @Test
    public void itemsBySubAreaAndIds() {
        // Sub-area 100 holds items 1 and 2, of which only item 1 is enabled, and exactly one item
        // is expected.
        assertEquals(1, implItemDomainService.getImplItemByBizSubArea(new HashSet<>(Arrays.asList(100L, 200L))).get(100L).size());
        assertEquals(2, implItemDomainService.getImplItemByIds(Arrays.asList(1L, 3L)).length);
    }

    @Test
    public void composeChecksNameDisabledAndRepeatedItems() {
        // Checking items 1 and 3 reports the disabled member single2 of compose 3.
        assertEquals("组合compose下的实施项single2未启用", implItemDomainService.validateComposeOperation(Arrays.asList(1L, 3L)));
        DynamicObject compose = implItemDomainService.getImplItemByIds(Collections.singletonList(3L))[0];
        // The repeated member single1 is reported. Removing both of its group rows in memory then
        // gives empty text, which means no repeat.
        assertEquals("组合compose下的实施项single1重复", implItemDomainService.validateRepeatComposeImplItem(compose));
        compose.getDynamicObjectCollection("implitemgroup").removeIf(it -> it.getLong("fbasedataid_id") == 1L);
        assertEquals("", implItemDomainService.validateRepeatComposeImplItem(compose));
    }

    @Test
    public void relationsFollowDisabledItemsAndConflicts() {
        DynamicObject single = implItemDomainService.getImplItemByIds(Collections.singletonList(1L))[0];
        // Single item 1 relates to bos_user through the enabled relation 21.
        assertEquals(Collections.singleton("bos_user"), implItemDomainService.getEnabledImplItemRelEntitySet(Collections.singletonList(single)));
        // Disabling compose 3 also disables its relation 22, and the single item's enabled
        // relation set then becomes empty.
        implItemDomainService.disableImplItemByIdSet(Collections.singleton(3L));
        assertEquals("0", string("select fenable from t_hric_implrelation where fid = 22"));
        assertTrue(implItemDomainService.getEnabledImplItemRelEntitySet(Collections.singletonList(single)).isEmpty());
    }

    @Test
    public void singleItemsBelongToCompose() {
        DynamicObject compose = implItemDomainService.getImplItemByIds(Collections.singletonList(3L))[0];
        // Items 1 and 2 get fbelongimplitem 3.
        implItemDomainService.updateBelongImplItem(new HashSet<>(Arrays.asList(1L, 2L)), compose);
        assertEquals(2, count("select count(1) from t_hric_implitem where fbelongimplitem = 3"));
        // Deleting by item id removes the compose group rows that point to item 5.
        ServiceFactory.getService(IImplItemEntityService.class).deleteByImplItemId(Collections.singletonList(5L));
        assertEquals(0, count("select count(1) from t_hric_implitemgroup where fbasedataid = 5"));
    }
}
