/*
 * Tests AssembBOMHelper against rows inserted into the store that StoreTestBase provides. One test
 * seeds inventory-info rows and checks that the org and master-id query keeps only the audited,
 * enabled row of the org asked for. The other tests build an unsaved im_assembbom entry
 * collection. They check which entries are valid at a business time and what usage each one adds
 * to a map the caller passes in.
 */
package kd.scmc.im.business.helper.assembbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

public class AssembBOMHelperTest extends StoreTestBase {

	@Test
	public void auditedEnabledInventoryInfosOfTheOrg() {
		// Only 41 passes every filter: 42 belongs to org 200, 43 has status 'A' instead of 'C',
		// and the master 33 of 44 is not in the set asked for.
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fcreateorgid, fstatus, fenable) values "
				+ "(41,31,100,'C','1'),(42,32,200,'C','1'),(43,31,100,'A','1'),(44,33,100,'C','1')");
		DynamicObjectCollection infos = AssembBOMHelper.getMaterialInvInfoByOrgAndMasterIds(new HashSet<>(Arrays.asList(31L, 32L)), 100L);
		assertEquals(1, infos.size());
		assertEquals(41L, infos.get(0).getLong("id"));
		assertEquals(31L, infos.get(0).getLong("masterid"));
	}

	@Test
	public void entriesValidAtTheBizTimeWithTheirUsage() {
		sql("insert into t_bd_material (fid, fnumber) values (31,'M31'),(32,'M32')");
		DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("im_assembbom");
		DynamicObjectCollection entries = bom.getDynamicObjectCollection("entryentity");
		for (long material : new long[] { 31, 32 }) {
			DynamicObject entry = entries.addNew();
			entry.set("entrymaterial", material);
			// Material 31 becomes valid in 2026 and 32 only in 2027, so at the 2026-06-01 business
			// time only the first entry falls inside its validity window.
			entry.set("entryvaliddate", at(material == 31 ? "2026-01-01T00:00" : "2027-01-01T00:00"));
			entry.set("entryinvaliddate", at("2027-12-31T00:00"));
			entry.set("entryqtynumerator", BigDecimal.ONE);
			entry.set("entryqtydenominator", new BigDecimal(3));
		}
		Map<Long, BigDecimal> usage = new HashMap<>();
		// Besides returning the valid entries, the call fills the usage map passed in, keyed by
		// material id.
		List<DynamicObject> valid = AssembBOMHelper.getValidBomEntryByBizTime(entries, at("2026-06-01T00:00"), usage);
		assertEquals(Collections.singletonList(entries.get(0)), valid);
		// Usage is numerator over denominator, 1/3, carried to ten decimal places as 0.3333333333;
		// BigDecimal equality also needs that exact scale.
		assertEquals(Collections.singletonMap(31L, new BigDecimal("0.3333333333")), usage);
	}

	@Test
	public void noEntriesNoneValid() {
		// An empty collection yields an empty list, not null.
		assertTrue(AssembBOMHelper.getValidBomEntryByBizTime(new DynamicObjectCollection(), at("2026-06-01T00:00"), new HashMap<>()).isEmpty());
	}
}
