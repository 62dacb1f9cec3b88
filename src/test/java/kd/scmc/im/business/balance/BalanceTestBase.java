package kd.scmc.im.business.balance;

import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** Writes balance update rules into the stand-in store, as the rule form would. */
public abstract class BalanceTestBase extends StoreTestBase {

	/** An enabled rule of an enabled balance; each col is "target source sourceFullName", or "@logic sourceFullName". */
	protected static long rule(String balanceNo, String bill, int updateType, String keyCols, String plugins, String... cols) {
		long id = Store.nextId();
		sql("insert into t_bal_updaterule (fid, fbalanceno, fbalanceenable, fentitynumber, fenable, fupdatetype, fkeycols, fplugins)"
				+ " values (?,?,'1',?,'1',?,?,?)", id, balanceNo, bill, updateType, keyCols, plugins);
		for (int i = 0; i < cols.length; i++) {
			String[] c = cols[i].split(" ");
			boolean logic = c[0].startsWith("@");
			sql("insert into t_bal_updaterule_col (fentryid, fid, fseq, ftarget, fsrc, fsrcfullname, flogic) values (?,?,?,?,?,?,?)",
					Store.nextId(), id, i, logic ? " " : c[0], logic ? " " : c[1], c[c.length - 1], logic ? c[0].substring(1) : " ");
		}
		return id;
	}
}
