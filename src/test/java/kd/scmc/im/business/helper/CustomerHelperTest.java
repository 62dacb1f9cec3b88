/*
 * Checks that CustomerHelper picks a customer's default linkman and address, skipping invalid
 * rows, and copes with no match or a null customer.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.StoreTestBase;

public class CustomerHelperTest extends StoreTestBase {

	@Test
	public void defaultValidLinkmanAndAddress() {
		sql("insert into t_bd_customer (fid, fnumber) values (9,'C9'),(8,'C8')");
		// Row 1 is default but invalid, row 2 valid but not default, and only row 3 is both, so
		// getLinkman is expected to give 3.
		sql("insert into t_bd_customerlinkman (fentryid, fid, fseq, fisdefault_linkman, finvalid) values "
				+ "(1,9,1,'1','1'),(2,9,2,'0','0'),(3,9,3,'1','0')");
		// Addresses follow the same pattern; customer 8 has only a non-default address, for which
		// getAddress gives an empty string, not null.
		sql("insert into t_bd_address (fid, fcustomerid, fdetailaddress, fdefault, finvalid) values "
				+ "(1,'9','Old Road','1','1'),(2,'9','Side Road','0','0'),(3,'9','Main Road','1','0'),(4,'8','Far Road','0','0')");
		DynamicObject customer = FormTestBase.load("bd_customer", 9);
		assertEquals(Long.valueOf(3), CustomerHelper.getLinkman(customer));
		assertEquals("Main Road", CustomerHelper.getAddress(customer));
		assertEquals("", CustomerHelper.getAddress(FormTestBase.load("bd_customer", 8)));
		assertNull(CustomerHelper.getValidDefaultMultilingualAddress(null));
	}
}
