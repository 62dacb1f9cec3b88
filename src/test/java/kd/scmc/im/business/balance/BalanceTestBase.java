/*
 * Helpers for balance-engine tests. rule writes an enabled update rule and its column entries into
 * the rule tables, and bill writes an other-in bill of ORG with one entry per array. update then
 * loads the balance's first rule and re-runs it for that bill through BalanceUpdateManager.
 * balance and qty read a row back by its key column and a quantity as an int. A test writes its
 * rule and parameters first, then posts a bill and reads the result.
 */
package kd.scmc.im.business.balance;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** Writes balance update rules into the stand-in store, as the rule form would. */
public abstract class BalanceTestBase extends StoreTestBase {
	protected static final long WAREHOUSE = 8L;

	/** A new account each test: the base-unit-only switch is cached per account. */
	@Before
	public void newAccount() {
		// nanoTime gives each test in the same JVM a different account id.
		RequestContext.getOrCreate().setAccountId("acct" + System.nanoTime());
	}

	/** An other-in bill of ORG: each entry is material, qty, baseqty, noupdateinvfields, ownertype, owner. */
	protected static long bill(Object[]... entries) {
		long id = Store.nextId();
		sql("insert into t_im_otherinbill (fid, fbillno, forgid, fbillstatus) values (?,?,?,'C')", id, "OI" + id, ORG);
		for (int i = 0; i < entries.length; i++) {
			Object[] e = entries[i];
			// The keeper type and id are filled from the same values as the owner (e[4], e[5]), so
			// owner and keeper always match.
			sql("insert into t_im_otherinbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fqty, fbaseqty, fnoupdateinvfields,"
					+ " fownertype, fownerid, fkeepertype, fkeeperid) values (?,?,?,?,?,?,?,?,?,?,?,?)", Store.nextId(), id, i, e[0], WAREHOUSE,
					e[1], e[2], e[3], e[4], e[5], e[4], e[5]);
		}
		return id;
	}

	/** Runs the engine for one bill by the balance's only rule, as the platform would on audit. */
	protected static UpdateRule update(String balanceNo, long billId) {
		// Only the first rule loaded is used, so a second rule for the same balance would be
		// ignored.
		UpdateRule rule = BalanceUpdateManager.loadUpdateRule(balanceNo).get(0);
		BalanceUpdateManager.doReUpdate(Collections.singleton(billId), rule);
		return rule;
	}

	/** The balance row of a key column value. */
	protected static Map<String, Object> balance(String table, String keycol) {
		// get(0) throws IndexOutOfBoundsException when no row has that key.
		return Store.query("select * from " + table + " where fkeycol = ?", keycol).get(0);
	}

	protected static int qty(Object value) {
		// intValueExact throws ArithmeticException on a nonzero fraction or a value beyond int, so
		// a wrong stored value fails instead of being rounded. A value of 10.000 still gives 10.
		return new BigDecimal(value.toString()).intValueExact();
	}

	protected static void param(long id, String number, boolean enable) {
		// The flag is stored as '1' or '0'.
		sql("insert into t_sbs_scmcapplevelparam (fid, fnumber, fenable) values (?,?,?)", id, number, enable ? "1" : "0");
	}

	/** An enabled rule of an enabled balance; each col is "target source sourceFullName", or "@logic sourceFullName". */
	protected static long rule(String balanceNo, String bill, int updateType, String keyCols, String plugins, String... cols) {
		long id = Store.nextId();
		sql("insert into t_bal_updaterule (fid, fbalanceno, fbalanceenable, fentitynumber, fenable, fupdatetype, fkeycols, fplugins)"
				+ " values (?,?,'1',?,'1',?,?,?)", id, balanceNo, bill, updateType, keyCols, plugins);
		for (int i = 0; i < cols.length; i++) {
			// "qty qty billentry.qty" splits into target qty, source qty and full name
			// billentry.qty. "@noupdateinvfields billentry.noupdateinvfields" gives logic
			// noupdateinvfields with a blank target and source. Taking the full name from the last
			// element lets two-part logic columns work.
			String[] c = cols[i].split(" ");
			boolean logic = c[0].startsWith("@");
			sql("insert into t_bal_updaterule_col (fentryid, fid, fseq, ftarget, fsrc, fsrcfullname, flogic) values (?,?,?,?,?,?,?)",
					Store.nextId(), id, i, logic ? " " : c[0], logic ? " " : c[1], c[c.length - 1], logic ? c[0].substring(1) : " ");
		}
		return id;
	}
}
