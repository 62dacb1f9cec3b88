/*
 * Tests material filtering by line type and the default line type of business types.
 * getQFilterByLineType restricts materials to those that share the line type's service attribute,
 * but only when that attribute belongs to the material entity. The imported ids() lists the ids a
 * filter matches on an entity.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.helper.InvBillHelperTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;

public class LineTypeHelperTest extends StoreTestBase {

	@Test
	public void materialFilterFollowsTheLineTypesServiceAttribute() {
		sql("insert into t_meta_entityobject (fid, fnumber) values (1,'bd_material'),(2,'bd_customer')");
		// Attributes 11 and 12 belong to entity 1 (bd_material), and 13 belongs to bd_customer.
		sql("insert into t_bd_serviceattribute (fid, fnumber, fentityid) values (11,'S11',1),(12,'S12',1),(13,'S13',2)");
		sql("insert into t_bd_linetype (fid, fnumber, fenable, fserviceattributeid) values (21,'L21','1',11),(22,'L22','1',13)");
		sql("insert into t_bd_material (fid, fnumber) values (31,'M31'),(32,'M32')");
		sql("insert into t_bd_materialserviceattr (fpkid, fid, fbasedataid) values (1,31,11),(2,32,12)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (41,31),(42,32)");

		// L21 uses attribute 11, which only M31 has. The inventory variant matches info row 41,
		// whose master is M31.
		assertEquals(Arrays.asList(31L), ids("bd_material", BillTypeMaterialHelper.getQFilterByLineType(1L, 2L, 21L, false)));
		assertEquals(Arrays.asList(41L), ids("bd_materialinventoryinfo", BillTypeMaterialHelper.getQFilterByLineType(1L, 2L, 21L, true)));
		// L22's attribute belongs to the customer entity, so it does not restrict materials and
		// both are returned.
		assertEquals(Arrays.asList(31L, 32L), ids("bd_material", BillTypeMaterialHelper.getQFilterByLineType(1L, 2L, 22L, false)));
	}

	@Test
	public void aMissingBillTypeGivesNoFilter() {
		// Without a bill type no filter is built, and the result is null rather than an empty
		// filter.
		assertNull(BillTypeMaterialHelper.getQFilterByLineType(null, 2L, 21L, false));
	}

	@Test
	public void defaultLineTypeOfBusinessTypes() {
		sql("insert into t_bd_linetype (fid, fnumber, fenable) values (21,'L21','1'),(22,'L22','1'),(23,'L23','0')");
		sql("insert into t_bd_biztype (fid, fnumber, fenable) values (41,'B41','1'),(42,'B42','1'),(43,'B43','1')");
		// B41 flags L21 as default, B42 flags the disabled L23, and B43 flags nothing.
		sql("insert into t_bd_biztypelinetype (fentryid, fid, fseq, flinetypeidid, fisdefault) values "
				+ "(411,41,1,22,'0'),(412,41,2,21,'1'),(421,42,1,23,'1'),(422,42,2,22,'0'),(431,43,1,21,'0')");

		assertEquals(Long.valueOf(21L), LineTypeHelper.getDefaultLineType(41L));
		// B42's only default points at disabled L23, so no default line type is returned.
		assertNull(LineTypeHelper.getDefaultLineType(42L));
		// no row flagged default
		assertNull(LineTypeHelper.getDefaultLineType(43L));

		assertEquals(21L, LineTypeHelper.getLineTypeByBizType(BusinessDataServiceHelper.loadSingle(41L, "bd_biztype")).getPkValue());
		DynamicObject bizType = BusinessDataServiceHelper.loadSingle(42L, "bd_biztype");
		// With no enabled default, B42 yields L22. After the call its entry collection holds one
		// row.
		assertEquals(22L, LineTypeHelper.getLineTypeByBizType(bizType).getPkValue());
		assertEquals(1, bizType.getDynamicObjectCollection("linetypeentry").size());
	}
}
