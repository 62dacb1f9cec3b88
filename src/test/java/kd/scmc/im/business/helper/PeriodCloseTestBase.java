/*
 * Seeds the data the period-close tests share: org A with id 2, warehouses W11 and W12 with
 * finished-init setups, and one inventory scheme. It also provides helpers for purchase-in bills
 * and their inter-org settle records.
 */
package kd.scmc.im.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;

import kd.bos.standin.Store;

/** Org A(2) with warehouses W11, W12 (init done), an inventory scheme and bills of the period-close checks. */
public abstract class PeriodCloseTestBase extends WarehouseSetupTestBase {
	/**
	 * This is the id of the scheme row; purIn and the bill builder in CloseAcctHelperTest both
	 * stamp it on their bills.
	 */
	protected static final long SCHEME = 31L;
	/**
	 * The ids of the two setup rows are kept so that tests can link close records and upgrade
	 * checks to them.
	 */
	protected long setup11;
	protected long setup12;

	@Before
	public void orgAndWarehouses() {
		org(2L, "A", false);
		warehouse(11L, "W11");
		warehouse(12L, "W12");
		// Both setups use the B/B statuses with enable "1", the combination WarehouseHelperTest
		// treats as finished init.
		setup11 = setup(2L, 11L, "B", "B", "1", "2024-01-01T00:00:00");
		setup12 = setup(2L, 12L, "B", "B", "1", "2024-01-01T00:00:00");
		sql("insert into t_im_invscheme (fid, fnumber, fisnotupdate, fisforwardamount) values (?,'S','0','1')", SCHEME);
		// This fname is the text that starts the purchase-in messages of the close checks.
		sql("insert into t_meta_entityobject (fid, fnumber, fname) values (41, 'im_purinbill', '采购入库单')");
	}

	/** A purchase-in bill of org A, one entry in the warehouse, owned by org A. */
	protected static long purIn(String billNo, String status, String bookDate, long warehouse) {
		long id = Store.nextId();
		// Biz time and book date get the same instant, so either field places the bill at the same
		// point in a close window.
		sql("insert into t_im_purinbill (fid, fbillno, forgid, fbillstatus, fbiztime, fbookdate, finvschemeid) values (?,?,2,?,?,?,?)",
				id, billNo, status, at(bookDate), at(bookDate), SCHEME);
		// The single entry has seq 1 and owner 2, so the org owns its own stock.
		sql("insert into t_im_purinbillentry (fentryid, fid, fseq, fwarehouseid, fownerid) values (?,?,1,?,2)", Store.nextId(), id,
				warehouse);
		return id;
	}

	/** The inter-org settle config of purchase-in bills and the settle records of the bills (true: settled, false: failed). */
	protected static void settle(Object... billIdAndSuccess) {
		// The config row always gets id 51, whatever the arguments are.
		sql("insert into t_ism_interorgsettlecfg (fid, fbill, fenable) values (51, 'im_purinbill', '1')");
		// Arguments come in pairs of bill id and success flag, and an odd count makes the index i
		// + 1 run past the array. With no arguments only the config row is written, so every bill
		// counts as unsettled.
		for (int i = 0; i < billIdAndSuccess.length; i += 2) {
			sql("insert into t_ism_settlerecord (fid, fbillentity, fbillid, fissuccess) values (?, 'im_purinbill', ?, ?)", Store.nextId(),
					billIdAndSuccess[i], billIdAndSuccess[i + 1]);
		}
	}

	protected static Set<String> set(String commaJoined) {
		// Null passes through as null, and "P1,P2" gives {P1, P2}; items are not trimmed.
		return commaJoined == null ? null : new HashSet<>(Arrays.asList(commaJoined.split(",")));
	}
}
