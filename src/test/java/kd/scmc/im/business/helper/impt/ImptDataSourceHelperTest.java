/*
 * Checks ImptDataSourceHelper's lookups by seeding tables through sql and comparing the maps and
 * sets it returns. The first test builds an org tree and business relations with orgs(), which
 * must run before any org lookup. It then reads purchase-to-request, inventory-to-purchase,
 * department, account-owner and warehouse maps. The second test seeds materials, aux properties,
 * units, business types, schemes and user permissions. The setup values that leave warehouse 13
 * out in the first test also leave org 3 out of the permitted orgs in the second.
 */
package kd.scmc.im.business.helper.impt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;
import kd.scmc.im.business.helper.WarehouseSetupTestBase;

public class ImptDataSourceHelperTest extends WarehouseSetupTestBase {

	/** Purchase org P(2), inventory org I(3) under company C(1) with departments D6 > D7, business unit U(4), disabled org X(5). */
	private static void orgs() {
		// Each triple is id, number and enable flag; only ids 5 and 7 are disabled, and both are
		// missing from the all-orgs lists asserted below.
		for (Object[] org : new Object[][] { { 1L, "C", "1" }, { 2L, "P", "1" }, { 3L, "I", "1" }, { 4L, "U", "1" }, { 5L, "X", "0" },
				{ 6L, "D6", "1" }, { 7L, "D7", "0" } }) {
			// fiscompany and ffispurchase are derived from the id, so only org 1 becomes a company
			// and only org 2 a purchase org; org 2 is written as (2, P, 0, 1, 1).
			sql("insert into t_org_org (fid, fnumber, fiscompany, fenable, ffispurchase, fstatus) values (?,?,?,?,?,'C')", org[0], org[1],
					(Long) org[0] == 1L ? "1" : "0", org[2], (Long) org[0] == 2L ? "1" : "0");
		}
		// These view "01" rows put 6 and 7 below org 3, which is why org 3's departments come back
		// as 6 and 7, and put 3 below company 1, which makes 1 an account owner of 3.
		orgView(1L, "01", 0L);
		orgView(3L, "01", 1L);
		orgView(6L, "01", 3L);
		orgView(7L, "01", 6L);
		// Relation 4 to 2 gives purchase org 2 its request org 4, and 2 to 3 gives inventory org 3
		// its purchase org 2. The relation from 10 in view "10" into 3 adds 10 to org 3's account
		// owners.
		relation(4L, "15", 2L, "02");
		relation(2L, "02", 3L, "05");
		relation(10L, "10", 3L, "05");
	}

	/**
	 * Store.nextId gives every relation row its own fid, so the method can be called any number of
	 * times without key clashes.
	 */
	private static void relation(long from, String fromView, long to, String toView) {
		sql("insert into t_org_bizrelation (fid, forgid, ftoorgid, ffromviewtype, ftoviewtype) values (?,?,?,?,?)", Store.nextId(), from, to,
				fromView, toView);
	}

	/**
	 * Called with no ids it yields an empty mutable set, used for the empty-input case.
	 */
	private static Set<Long> set(Long... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	@Test
	public void orgScopesDepartmentsOwnersAndWarehouses() {
		orgs();
		// Org 2 has a relation and gets only 4; disabled org 5 has none and gets every enabled
		// org: 1, 2, 3, 4 and 6.
		Map<Long, List<Long>> purToReq = ImptDataSourceHelper.getPurToReqOrgs(set(2L, 5L));
		assertEquals(Arrays.asList(4L), purToReq.get(2L));
		assertEquals(set(1L, 2L, 3L, 4L, 6L), new HashSet<>(purToReq.get(5L)));
		// Org 4 also maps to 2, reached through the 4-to-2 relation in which 4 is the source.
		Map<Long, List<Long>> invToPur = ImptDataSourceHelper.getInvToPurOrgs(set(3L, 4L));
		assertEquals(Arrays.asList(2L), invToPur.get(3L));
		assertEquals(Arrays.asList(2L), invToPur.get(4L));

		// Defaults are keyed by org: 8 is not among the requested orgs, and 9 and 5 are not
		// departments of their org.
		Map<Long, Long> defaultDepts = new HashMap<>();
		defaultDepts.put(3L, 9L);
		defaultDepts.put(8L, 7L);
		defaultDepts.put(4L, 5L);
		Map<Long, List<Long>> depts = ImptDataSourceHelper.getOrgToDepts(set(2L, 3L, 4L), defaultDepts);
		// Org 3's own departments 6 and 7 come first, disabled 7 included, and then its default 9
		// is appended.
		assertEquals(Arrays.asList(6L, 7L, 9L), depts.get(3L));
		// P and U have no sub-departments: each gets all audited orgs, only U gains its default X
		assertEquals(set(1L, 2L, 3L, 4L, 6L), new HashSet<>(depts.get(2L)));
		assertEquals(set(1L, 2L, 3L, 4L, 5L, 6L), new HashSet<>(depts.get(4L)));
		// Org 8 was never requested but still gets an entry holding just its default 7.
		assertEquals(Arrays.asList(7L), depts.get(8L));
		// Account owners of org 3 come back in this order: 10 from the business relation, then
		// company 1 from the view chain.
		assertEquals(Arrays.<Object>asList(10L, 1L), ImptDataSourceHelper.getOrgToAccountOwners(set(3L)).get(3L));

		// Three warehouses; only 11 has location management opened by the update below.
		warehouse(11L, "W11");
		warehouse(12L, "W12");
		warehouse(13L, "W13");
		sql("update t_bd_warehouse set fisopenlocation = '1' where fid = 11");
		setup(3L, 11L, "B", "B", "1", "2024-01-01T00:00:00");
		setup(3L, 12L, "B", "B", "1", "2024-01-01T00:00:00");
		// Warehouse 13 is set up with "A" in place of "B" and no start time, and the lookup leaves
		// it out.
		setup(3L, 13L, "B", "A", "1", null);
		assertEquals(set(11L, 12L), ImptDataSourceHelper.getOrgToWarehouses(set(3L)).get(3L));
		// The true flag narrows the result to warehouses with location management, so only 11
		// remains.
		assertEquals(set(11L), ImptDataSourceHelper.getOrgToWarehouses(set(3L), true).get(3L));
		assertTrue(ImptDataSourceHelper.getOrgToWarehouses(set()).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void auxPropertiesUnitsBizTypesSchemesAndPermittedOrgs() {
		sql("insert into t_bd_material (fid, fnumber) values (31, 'M31')");
		// Aux property 61 is a decimal with a JSON setup and trimming on, 62 is plain, and 63 is
		// disabled.
		sql("insert into t_bd_auxproperty (fid, fflexfield, fvaluetype, fmanuallydatatype, fistrim, fname, fenable, fstatus) values"
				+ " (61, 'f61', '3', '{\"type\":\"decimal\",\"min\":0.0,\"max\":100.5,\"precision\":5,\"scale\":2}', '1', 'Size', '1', 'C'),"
				+ " (62, 'f62', '1', '', '0', 'Colour', '1', 'C'), (63, 'f63', '3', '', '0', 'Old', '0', 'C')");
		for (long aux : new long[] { 61L, 62L, 63L }) {
			sql("insert into t_bd_materialauxpty (fentryid, fid, fauxptyid) values (?,31,?)", Store.nextId(), aux);
		}
		Map<String, Object> auxptys = ImptDataSourceHelper.getMaterialToAuxptys(set(31L));
		// Only the two enabled properties count, so material 31's size is 2.
		assertEquals(2, ((Map<Long, Integer>) auxptys.get("materialToAuxptySize")).get(31L).intValue());
		// The first setup is 61's: its JSON type, min, max, precision and scale are read out, and
		// fistrim '1' becomes true.
		Map<String, Object> setup = ((Map<Long, List<Map<String, Object>>>) auxptys.get("materialToAuxSetup")).get(31L).get(0);
		assertEquals(Arrays.asList("decimal", 0.0, 100.5, 5, 2, "f61", true),
				Arrays.asList(setup.get("valType"), setup.get("minValue"), setup.get("maxValue"), setup.get("precision"), setup.get("scale"),
						setup.get("flexfield"), setup.get("istrim")));

		// Unit 2 has convert type '1' and unit 3 has type '2'; with base unit 1 for material 31,
		// the fixed set is the base unit plus unit 2.
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fconverttype) values (51,31,2,'1'),(52,31,3,'2')");
		assertEquals(set(1L, 2L), ImptDataSourceHelper.getFixedConvertTypeUnits(Collections.singletonMap(31L, 1L)).get(31L));

		// Both business types are linked to im_purinbill, but only the enabled type 71 is
		// returned.
		sql("insert into t_bd_biztype (fid, fnumber, fenable, fstatus) values (71,'110','1','C'),(72,'120','0','C')");
		sql("insert into t_bd_biztypeentity (fentryid, fid, fbillform) values (1,71,'im_purinbill'),(2,72,'im_purinbill')");
		assertEquals(set(71L), ImptDataSourceHelper.getBizTypes("im_purinbill"));
		// Scheme 82 is disabled; the entries link 81 to types 71 and 72, and 82 to 71, with both
		// schemes on transceiver type 91.
		sql("insert into t_im_transceivertype (fid, ftransceiver) values (91, 'B')");
		sql("insert into t_im_invscheme (fid, fnumber, fbillform, fenable, ftransceivertypeid) values (81,'S81','im_purinbill','1',91),"
				+ " (82,'S82','im_purinbill','0',91)");
		sql("insert into t_im_invscheme_bitypeentry (fentryid, fid, fbiztypeid) values (1,81,71),(2,82,71),(3,81,72)");
		// Keys are "bill.biztype" strings. im_saloutbill.71 has no scheme and drops out, and
		// im_purinbill.71 keeps only the enabled scheme 81.
		Map<String, List<Long>> schemes = ImptDataSourceHelper.getBillBizTypeToInvschemes(new HashSet<>(Arrays.asList("im_purinbill.71",
				"im_purinbill.72", "im_saloutbill.71")));
		// The TreeSet sorts the keys so the comparison does not depend on hash order.
		assertEquals(Arrays.asList("im_purinbill.71", "im_purinbill.72"), new java.util.ArrayList<>(new java.util.TreeSet<>(schemes.keySet())));
		assertEquals(Arrays.asList(81L), schemes.get("im_purinbill.71"));
		// The input maps scheme 81 to bill ids, and each bill id gets the value of the scheme's
		// transceiver type.
		Map<Long, String> transceivers = ImptDataSourceHelper.getBillToTransceiver(Collections.singletonMap(81L, Arrays.asList(1001L, 1002L)));
		assertEquals(Arrays.asList("B", "B"), Arrays.asList(transceivers.get(1001L), transceivers.get(1002L)));

		// With no view "05" rows or permission rows yet, user 77 has no permitted org.
		RequestContext.get().setCurrUserId(77L);
		org(2L, "A", false);
		org(3L, "B", false);
		assertTrue(ImptDataSourceHelper.getHasPermissionOrgIds("im_purinbill", "im").isEmpty());
		for (long org : new long[] { 2L, 3L }) {
			orgView(org, "05", 0L);
			sql("insert into t_perm_orgperm (fid, fuser, forgid, fapp, fentity, fpermitem) values (?,77,?,'im','im_purinbill','47150e89000000ac')",
					Store.nextId(), org);
		}
		// Both orgs get permission, but org 3's setup matches the one that excluded warehouse 13,
		// and org 3 is left out.
		setup(2L, 11L, "B", "B", "1", "2024-01-01T00:00:00");
		setup(3L, 12L, "A", "A", "1", null);
		assertEquals(set(2L), ImptDataSourceHelper.getHasPermissionOrgIds("im_purinbill", "im"));
		// no permission on another bill
		assertTrue(ImptDataSourceHelper.getHasPermissionOrgIds("im_saloutbill", "im").isEmpty());
		// The result is keyed by the user id as a string and lists org numbers; "A" is org 2.
		assertEquals(Collections.singletonMap("77", Arrays.asList("A")), ImptDataSourceHelper.getHasPermissionOrgs("im_purinbill"));
	}
}
