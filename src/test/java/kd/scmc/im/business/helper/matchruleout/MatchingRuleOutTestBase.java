/*
 * Seeds the store for match-out tests of the sales-out bill, then builds bills, views and a short
 * row summary for the asserts. A subclass calls stock once per test to insert the unit, the
 * material, the outbound rule, two matching configs, three balances and the warehouse operator
 * rows. bill then makes an unsaved bill with rows of material 61, form wraps it in a view with the
 * entry grid, and rows reads the entry back as qty/warehouse/lot. The two match settings under
 * test, matching shortage and keeping a shortage row, pass from stock's arguments into both
 * configs.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/**
 * Org 100, unit pcs (1, precision 0), material 61 (inventory info 71) whose outbound rule 81 takes the earliest
 * production date first; a sales-out matching config (org, material, unit filter; warehouse and lot returned; the
 * quantity matched against the available quantity); stock of material 61 in org 100: row 902 (5 pcs, warehouse 12,
 * lot L1, 2026-01-01), 901 (6, warehouse 11, L2, 2026-02-01), 903 (10, warehouse 11, L3, 2026-03-01), each expiring a year later.
 */
public abstract class MatchingRuleOutTestBase extends StoreTestBase {
	protected static final String FORM = "im_saloutbill";
	protected static final String ENTRY = "billentry";
	protected static final String OP = "matchout";
	/** The amounts the default extension balances on a sales-out bill. */
	protected static final String[] AMOUNTS = {"discountamount", "amountandtax", "curamountandtax", "taxamount", "curtaxamount", "amount",
			"curamount", "materialcost"};

	/**
	 * matchshortage is written as given and saveshortagerow becomes '1' or '0'. Both configs
	 * receive the same pair, so one test cannot set them differently.
	 */
	protected void stock(String matchshortage, boolean saveshortagerow) {
		org(ORG, "O100", true);
		sql("insert into t_bd_measureunits (fid, fnumber, fprecision, fprecisionaccount) values (1,'pcs',0,'1')");
		sql("insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (61,'M61','Bolt',1)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, foutboundruleid) values (71,61,81)");
		sql("insert into t_bd_warehouse (fid, fnumber) values (11,'W11'),(12,'W12')");
		sql("insert into t_bd_matchoutrule (fid, fnumber, fname) values (81,'R1','FIFO')");
		// One rule entry sorts balance rows by production date, oldest first. The matched order is
		// therefore 902, 901, 903, even though the ids are inserted in a different order.
		sql("insert into t_bd_matchoutruleentry (fentryid, fid, fseq, fsource, fsrccol, ftype) values (82,81,1,'im_inv_realbalance','producedate','asc')");
		config(91, FORM, ENTRY, "", matchshortage, saveshortagerow);
		// The second config targets the assembly bill's afterentity with suffix "1", so its bill
		// columns read afterentity.material1, afterentity.lotnumber1 and so on.
		config(92, "im_assembbill", "afterentity", "1", matchshortage, saveshortagerow);
		balance(902, 12, "L1", "5", "2026-01-01");
		balance(901, 11, "L2", "6", "2026-02-01");
		balance(903, 11, "L3", "10", "2026-03-01");
		// warehouse isolation off in org 100; the user is an inventory operator of warehouse 11 only
		sql("insert into t_meta_bizapp (fid, fnumber, fappid, forgfunc) values (1,'im','=9Q86DR2P+Q','05')");
		sql("insert into t_bas_appparameter (fid, fappid, fviewtype, forgid, fdata) values (1,'=9Q86DR2P+Q','05',100,'{\"fwarehouseisolate\": false}')");
		// Operator 63 is bound to the test user. Only warehouse setup 31 (warehouse 11) lists it;
		// warehouse 12 has a setup but no operator entry.
		sql("insert into t_bd_operator (fid, foperatorid, fopergrptype, fenable) values (63,?,'KCZ','1')", USER);
		sql("insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus) values (31,100,11,'B'),(32,100,12,'B')");
		sql("insert into t_im_warehousesetupentry (fentryid, fid, fseq, foperatoruserid) values (33,31,1,63)");
	}

	/** A config of the entry whose fields are named as on a sales-out row with the suffix. */
	private static void config(long id, String form, String entry, String suffix, String matchshortage, boolean saveshortagerow) {
		sql("insert into t_im_invqueryconf (fid, fsrcbillobj, fsrcbillentry, foperatekey, fenable, fmatchshortage, fsaveshortagerow, fproqtyfield)"
				+ " values (?,?,?,?,'1',?,?,'avbqty')", id, form, entry, OP, matchshortage, saveshortagerow ? "1" : "0");
		String[][] cols = {{"org", "org"}, {"material", "material"}, {"unit", "unit"}, {"avbqty", "qty"}, {"warehouse", "warehouse"},
				{"lotnum", "lotnumber"}};
		for (int i = 0; i < cols.length; i++) {
			// The first pair maps to the header org field. The others become entry.field plus
			// suffix; for example, i = 4 in config 92 gives afterentity.warehouse1.
			String col = i == 0 ? "org" : entry + "." + cols[i][1] + suffix;
			// Entry ids are id * 10 + i, so config 91 uses 910 to 915. Org, material and unit (i <
			// 3) are query filters that are not written back. Quantity, warehouse and lot are
			// written back, and only the avbqty/qty pair (i == 3) is marked must-input.
			sql("insert into t_im_invqueryconfentry (fentryid, fid, fseq, finvacccol, fsrcbillcol, fsrcbillcolno, fqfilter, fupdate, ffieldmustinput,"
					+ " ffristout, freturnorder) values (?,?,?,?,?,?,?,?,?,'0',0)", id * 10 + i, id, i + 1, cols[i][0], col, col, i < 3 ? "1" : "0",
					i < 3 ? "0" : "1", i == 3 ? "1" : "0");
		}
	}

	private static void balance(long id, long warehouse, String lot, String qty, String produced) {
		// Base quantity equals quantity, and second-unit and lock quantities are zero. The expiry
		// date replaces 2026 with 2027, so 2026-02-01 becomes 2027-02-01.
		sql("insert into t_im_inv_realbalance (fid, forgid, fmaterialid, fwarehouseid, flotnum, funitid, fbaseunitid, fqty, fbaseqty, fqty2nd,"
				+ " flockqty, flockbaseqty, flockqty2nd, fproducedate, fexpirydate) values (?,100,61,?,?,1,1,?,?,0,0,0,0,?,?)", id, warehouse, lot,
				new BigDecimal(qty), new BigDecimal(qty), at(produced + "T00:00:00"), at(produced.replace("2026", "2027") + "T00:00:00"));
	}

	/** A sales-out bill of org 100 with one row of material 61 per quantity. */
	protected static DynamicObject bill(String... qtys) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
		// Every bill gets id 500, so two bills in one test share a primary key.
		bill.set("id", 500L);
		bill.set("org", ORG);
		for (String qty : qtys) {
			DynamicObject row = bill.getDynamicObjectCollection(ENTRY).addNew();
			// The row's material field takes 71, the inventory info of material 61, not 61 itself.
			row.set("material", 71L);
			row.set("unit", 1L);
			row.set("qty", new BigDecimal(qty));
			// Each amount in AMOUNTS starts at 0.00 rather than null.
			for (String amount : AMOUNTS) {
				row.set(amount, new BigDecimal("0.00"));
			}
		}
		return bill;
	}

	protected static FormView form(DynamicObject bill) {
		return new FormView(new BillDataModel(bill)).addControl(new EntryGrid(ENTRY));
	}

	/** Row values as "qty/warehouse/lot". */
	protected static String rows(DynamicObject bill) {
		StringBuilder s = new StringBuilder();
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			DynamicObject warehouse = row.getDynamicObject("warehouse");
			// Trailing zeros are dropped from the quantity (5.00 becomes 5), a missing warehouse
			// prints as -, and the lot is appended as stored. Example: "5/12/L1 6/11/L2".
			s.append(s.length() == 0 ? "" : " ").append(row.getBigDecimal("qty").stripTrailingZeros().toPlainString()).append('/')
					.append(warehouse == null ? "-" : warehouse.getPkValue()).append('/').append(row.getString("lotnumber"));
		}
		return s.toString();
	}
}
