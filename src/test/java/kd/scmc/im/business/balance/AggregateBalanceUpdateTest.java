/*
 * Checks the AggregateBalanceUpdate plugin on the im_invbalance balance, which other-in bills feed
 * by org and material. One case turns on the base-unit-only parameter and adds a reserve
 * aggregation config. It then posts two entries and expects qty to stay zero, a column named in an
 * entry's no-update field to stay untouched, and one reserve check row per entry. The other case
 * expects a count scheme in the org to refuse the update with a business exception naming the
 * scheme, before any balance row exists.
 */
package kd.scmc.im.business.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

public class AggregateBalanceUpdateTest extends BalanceTestBase {

	private static void aggregateRule() {
		// The @noupdateinvfields column carries each entry's no-update list as a logic column
		// rather than a posted quantity.
		rule("im_invbalance", "im_otherinbill", 1, "org,material", AggregateBalanceUpdate.class.getName(), "org org org",
				"material material billentry.material", "qty qty billentry.qty", "baseqty baseqty billentry.baseqty",
				"@noupdateinvfields billentry.noupdateinvfields");
	}

	@Test
	public void baseUnitOnlyAndNoUpdateColumnsThenReserveCheck() {
		aggregateRule();
		param(1997103277229045760L, "baseunitonly", true);
		sql("insert into t_msmod_reserve_aggconfig (fid, fisinit) values (1, '1')");
		// Entry 1 is qty 5 and baseqty 10 with a blank no-update field. Entry 2 is qty 3 and
		// baseqty 6 and names baseqty as not updated.
		long bill = bill(new Object[] {1L, 5, 10, " ", " ", 0L}, new Object[] {2L, 3, 6, "baseqty", " ", 0L});

		update("im_invbalance", bill);

		// Each row's key is its key-column values, each followed by "|", so org then material 1
		// gives ORG|1|.
		Map<String, Object> first = balance("t_im_invbalance", ORG + "|1|");
		Map<String, Object> second = balance("t_im_invbalance", ORG + "|2|");
		// Entry 1 carried qty 5, but with base-unit-only on only baseqty 10 is posted.
		assertEquals(0, qty(first.get("fqty")));
		assertEquals(10, qty(first.get("fbaseqty")));
		// Entry 2's baseqty of 6 is not posted because its no-update field names baseqty.
		assertEquals(0, qty(second.get("fbaseqty")));
		assertEquals(2, Store.query("select * from t_msmod_reserve_invcheck where fentitynumber = 'im_otherinbill'").size());
	}

	@Test
	public void countingWarehouseIsRefusedBeforeTheUpdate() {
		aggregateRule();
		sql("insert into t_im_invcountscheme (fid, fbillno, fbillstatus, forgid) values (7, 'CS-1', 'C', ?)", ORG);
		long bill = bill(new Object[] {1L, 5, 10, " ", " ", 0L});
		try {
			update("im_invbalance", bill);
			throw new AssertionError("not refused");
		} catch (KDBizException e) {
			assertTrue(e.getMessage().contains("CS-1"));
		}
		// An empty table shows the refusal came before any row was written.
		assertTrue(Store.query("select * from t_im_invbalance").isEmpty());
	}
}
