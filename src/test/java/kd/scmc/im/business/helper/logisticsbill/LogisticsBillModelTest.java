/*
 * Checks that LogisticsBillModel sets each sales-out entry's logisticsbill flag from the inter-org
 * settlement configs. configs() runs before each test and seeds orgs 1 and 2, business types B1
 * and B2, and three configs. Config 61 is enabled with no filter, 62 is enabled with priority 1
 * and a B1 filter, and 63 is disabled. bill() saves every entry with the flag true, so a false
 * result means the model cleared it.
 */
package kd.scmc.im.business.helper.logisticsbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.StoreTestBase;

public class LogisticsBillModelTest extends StoreTestBase {
	/**
	 * This is the filter of config 62: business type B1 and a material number condition, joined by
	 * and.
	 */
	private static final String BIZTYPE_B1 = "{\"filterRow\":[{\"fieldName\":\"biztype.number\",\"compareType\":\"=\",\"value\":\"B1\"},"
			+ "{\"fieldName\":\"billentry.material.number\",\"compareType\":\"=\",\"value\":\"none\",\"logic\":\"and\"}]}";

	@Before
	public void configs() {
		org(1, "O1", true);
		org(2, "O2", true);
		sql("insert into t_bd_biztype (fid, fnumber, fdomain) values (51,'B1','1'),(52,'B2','1')");
		sql("insert into t_ism_interorgsettlecfg (fid, fbill, fenable, fpriority, fbillfilterstr_tag, fbalanceorg, fownerorg) values "
				+ "(61,'im_saloutbill','1',5,'','org','org'),(62,'im_saloutbill','1',1,?,'org','billentry.owner'),"
				+ "(63,'im_saloutbill','0',0,'','org','billentry.owner')", BIZTYPE_B1);
	}

	/** A saved sales-out bill of org 1 with one entry per owner. */
	private static DynamicObject bill(long bizType, boolean virtual, String kit, long... owners) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		bill.set("org", 1L);
		bill.set("biztype", bizType);
		bill.set("isvirtualbill", virtual);
		for (long owner : owners) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("ownertype", "bos_org");
			row.set("owner", owner);
			row.set("kitproducttype", kit);
			row.set("logisticsbill", true);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	private static List<Boolean> flags(DynamicObject bill) {
		List<Boolean> flags = new ArrayList<>();
		for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
			flags.add(row.getBoolean("logisticsbill"));
		}
		return flags;
	}

	@Test
	public void flagsEntriesWhoseOwnerIsAnotherOrgByTheBestConfig() {
		// On B1 bills the flags follow config 62, whose owner org is billentry.owner: the owner-2
		// entry is flagged and the owner-1 entry is not.
		DynamicObject b1 = bill(51, false, "", 2, 1);
		// A B2 bill falls to config 61, whose balance and owner orgs are both org, so nothing is
		// flagged.
		DynamicObject b2 = bill(52, false, "", 2);
		// The virtual bill's entry keeps the true it was saved with, although its owner is org 1.
		DynamicObject virtual = bill(51, true, "", 1);
		LogisticsBillModel.getInstance().matchLogisticsBill("im_saloutbill", Arrays.asList(b1, b2, virtual));
		assertEquals(Arrays.asList(true, false), flags(b1));
		assertEquals(Arrays.asList(false), flags(b2));
		assertEquals(Arrays.asList(true), flags(virtual));

		DynamicObject onForm = bill(51, false, "", 1, 2);
		// The form-model overload gives the same kind of result, in entry order.
		LogisticsBillModel.getInstance().matchLogisticsBill(new BillDataModel(onForm));
		assertEquals(Arrays.asList(false, true), flags(onForm));

		// The key set lists the fields the configs refer to.
		assertEquals(new HashSet<>(Arrays.asList("org", "owner", "biztype")), LogisticsBillModel.getInstance().getKeySet("im_saloutbill"));
	}

	@Test
	public void kitMaterialsMayNotSettleBetweenOrgsUnlessAllowed() {
		// A kit-parent entry owned by another org is refused with a KDBizException.
		DynamicObject kit = bill(51, false, "kitparent", 2);
		try {
			LogisticsBillModel.getInstance().matchLogisticsBill("im_saloutbill", Arrays.asList(kit));
			fail();
		} catch (KDBizException e) {
			assertEquals("套件物料暂不支持发生组织间结算业务。", e.getMessage());
		}
		// Clearing the flag first shows that the later true was set by the model, once the
		// isAllowKitSettle parameter is on.
		kit.getDynamicObjectCollection("billentry").get(0).set("logisticsbill", false);
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1,'isAllowKitSettle','1')");
		LogisticsBillModel.getInstance().matchLogisticsBill("im_saloutbill", Arrays.asList(kit));
		assertTrue(flags(kit).get(0));
	}
}
