/*
 * Runs the count scheme's audit through InvCountSchemeServiceHelper.handleLogic and reads back
 * from the store the count bills, lines and serial-number rows it writes. Setup gives one org with
 * two warehouses, two materials and a default count bill type. Each test inserts balance rows,
 * builds a scheme with scheme() and checks the result as the text bills() produces. Extensions
 * registered on the audit point are removed after every test.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.sdk.scmc.im.extpoint.IInvCountSchemeAuditExpand;

/** The count scheme's audit (the operation plug-in's part): count bills from the balance. */
public class InvCountSchemeServiceHelperTest extends WarehouseSetupTestBase {
	/**
	 * Name of the extension point where the audit looks up IInvCountSchemeAuditExpand plug-ins.
	 */
	private static final String POINT = "SCMC_IM_INV_COUNTSCHEMEAUDIT";

	@Before
	public void data() {
		org(ORG, "O1", true);
		warehouse(11, "W1");
		warehouse(12, "W2");
		setup(ORG, 11, "B", "B", "1", "2024-01-01T00:00:00");
		setup(ORG, 12, "B", "B", "1", "2024-01-01T00:00:00");
		// Materials 201 and 202 get inventory info 301 and 302, so count lines show 301/201 and
		// 302/202.
		for (long m = 201; m <= 202; m++) {
			sql("insert into t_bd_material (fid, fnumber) values (?,?)", m, "M" + m);
			sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fcreateorgid, fstatus) values (?,?,?,'C')", m + 100, m, ORG);
		}
		// Bill type 9, default and enabled for count bills, is the 9 that appears in every bill
		// header.
		sql("insert into t_bas_billtype (fid, fbillformid, fisdefault, fenable) values (9, 'im_invcountbill', '1', '1')");
	}

	@After
	public void unregister() {
		PluginProxy.unregister(POINT);
	}

	/**
	 * Book and base quantity are both qty, and the key column, k plus the id, is what source()
	 * rows use to tie to a balance.
	 */
	private static void balance(long id, long warehouse, long material, int qty) {
		sql("insert into t_im_inv_realbalance (fid, forgid, fwarehouseid, fmaterialid, flotnum, funitid, fbaseunitid, fqty, fbaseqty, fqty2nd, fkeycol)"
				+ " values (?,?,?,?,'L1',1,1,?,?,0,?)", id, ORG, warehouse, material, qty, qty, "k" + id);
	}

	/**
	 * The fixed id 77, number CS-1 and end date 10 Mar 15:00 show up in the bills; default value 1
	 * and one split dimension are set, and a sort row is added only when sort is given.
	 */
	private static DynamicObject scheme(String backup, String dimension, String sort, String orderBy) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invcountscheme");
		scheme.set("id", 77L);
		scheme.set("billno", "CS-1");
		scheme.set("org", ORG);
		scheme.set("backupcondition", backup);
		scheme.set("enddate", at("2024-03-10T15:00:00"));
		scheme.set("enablecheck", true);
		scheme.set("defaultvalue", "1");
		scheme.getDynamicObjectCollection("dimensionentity").addNew().set("dimension", dimension);
		if (sort != null) {
			DynamicObject row = scheme.getDynamicObjectCollection("sortentry").addNew();
			row.set("sort", sort);
			row.set("orderby", orderBy);
		}
		return scheme;
	}

	/** Count bills with their lines: "warehouse: material qty/checkqty/lossqty/gainqty/qtyacc, ...". */
	private static List<String> bills() {
		List<String> bills = new ArrayList<>();
		for (Map<String, Object> bill : Store.query("select fid, fbillno, fbillstatus, fbilltypeid, fschemeid from t_im_invcountbill order by fid")) {
			// An empty bill number trims to nothing, which is why some expected texts begin with a
			// space.
			StringBuilder text = new StringBuilder(bill.get("fbillno").toString().trim() + " " + bill.get("fbillstatus") + " "
					+ bill.get("fbilltypeid") + " " + bill.get("fschemeid") + ":");
			for (Map<String, Object> line : Store.query("select fwarehouseid, fmaterialid, fmaterialmasteridid, fqty, fcheckqty, flossqty,"
					+ " fgainqty, fqtyacc, fseq from t_im_invcountbillentry where fid = ? order by fseq", bill.get("fid"))) {
				text.append(String.format(" %s %s/%s %s/%s/%s/%s/%s;", line.get("fwarehouseid"), line.get("fmaterialid"),
						line.get("fmaterialmasteridid"), num(line.get("fqty")), num(line.get("fcheckqty")), num(line.get("flossqty")),
						num(line.get("fgainqty")), num(line.get("fqtyacc"))));
			}
			bills.add(text.toString());
		}
		return bills;
	}

	private static String num(Object value) {
		// Strips trailing zeros and prints without an exponent: 5.0000 gives 5, and 50, which
		// stripping turns into 5E+1, still prints as 50.
		return new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
	}

	@Test
	public void invaccGivesOneBillPerWarehouseSortedWithBookQuantities() {
		balance(501, 11, 201, 5);
		balance(502, 11, 202, 3);
		balance(503, 12, 201, 0);
		balance(504, 12, 202, -2);
		// The extension copies the scheme's billno onto the count bills, so these bills carry
		// CS-1.
		IInvCountSchemeAuditExpand expand = () -> java.util.Collections.singletonMap("billno", "billno");
		PluginProxy.register(POINT, expand);
		// Operator group 60 of type KCZ, with operator 61 for USER in department 300, supplies the
		// header's operator, group and department.
		sql("insert into t_bd_operatorgroup (fid, fcreateorgid, foperatorgrouptype, fenable) values (60, ?, 'KCZ', '1')", ORG);
		sql("insert into t_bd_operator (fid, foperatorid, foperatorgrpid, finvalid) values (61, ?, 60, '0')", USER);
		sql("insert into t_sec_user (fid, fnumber) values (?, 'U1')", USER);
		sql("insert into t_sec_userposition (fentryid, fid, fdptid) values (1, ?, 300)", USER);

		// The scheme splits by warehouse and sorts by material descending.
		InvCountSchemeServiceHelper.getInstance().handleLogic(scheme("invacc", "warehouse", "material", "DESC"));

		List<String> bills = bills();
		assertEquals(2, bills.size());
		// W11's lines come out as 302 before 301. In W12 the zero balance of 201 is dropped, and
		// 202, with a book quantity of -2 and a count of 0, shows a gain of 2.
		assertTrue(bills.toString(), bills.contains("CS-1 A 9 77: 11 302/202 3/3/0/0/3; 11 301/201 5/5/0/0/5;"));
		assertTrue(bills.toString(), bills.contains("CS-1 A 9 77: 12 302/202 0/0/0/2/-2;"));
		assertEquals("[61, 60, 300]", Store.query("select foperatorid, foperatorgroupid, fdeptid from t_im_invcountbill").get(0).values().toString());
	}

	@Test
	public void zeroDefaultCountsZeroAndKeepsZeroStockRows() {
		balance(501, 11, 201, 5);
		balance(503, 11, 202, 0);
		// This scheme uses default value 0 with countzeroinv. It is saved so that the warehouse
		// link row can point at id 77, then loaded back with that link.
		DynamicObject scheme = scheme("invacc", "org", null, null);
		scheme.set("defaultvalue", "0");
		scheme.set("countzeroinv", true);
		SaveServiceHelper.save(new DynamicObject[] {scheme});
		sql("insert into t_im_invcountscheme_wh (fpkid, fid, fbasedataid) values (1, 77, 11)");

		InvCountSchemeServiceHelper.getInstance().handleLogic(BusinessDataServiceHelper.loadSingle(77L, "im_invcountscheme"));

		String bill = bills().get(0);
		// Material 201 counted at 0 against a book quantity of 5 gives a loss of 5, and the
		// zero-stock 202 line is kept.
		assertTrue(bill, bill.contains(" 11 301/201 0/0/5/0/5;") && bill.contains(" 11 302/202 0/0/0/0/0;"));
	}

	@Test
	public void endDateBalanceSumsSourceRowsUpToTheEndDay() {
		balance(501, 11, 201, 10);
		balance(502, 11, 202, 4);
		// For material 201, the rows up to the end day add 5 and -2, giving 3. The 18:00 row on 10
		// Mar counts even though it is after the 15:00 end time, and the 11 Mar row does not.
		source("k501", 11, 201, 5, "2024-03-01T09:00:00");
		source("k501", 11, 201, -2, "2024-03-10T18:00:00");
		source("k501", 11, 201, 7, "2024-03-11T08:00:00");
		source("k502", 11, 202, 4, "2024-03-01T08:00:00");
		DynamicObject scheme = scheme("enddateinvacc", "warehouse", null, null);
		// The filter limits the count to material 201, leaving 202 out.
		scheme.set("filterstring_tag", "{\"filterRow\":[{\"fieldName\":\"material\",\"compareType\":\"=\",\"value\":201}]}");

		InvCountSchemeServiceHelper.getInstance().handleLogic(scheme);

		// The book quantity is 3 rather than the current balance of 10. The bill number is empty
		// because no extension is registered, and the header records the scheme's end date as
		// finvaccdate.
		assertEquals("[ A 9 77: 11 301/201 3/3/0/0/3;]", bills().toString());
		assertEquals(at("2024-03-10T15:00:00").getTime(),
				((java.util.Date) Store.query("select finvaccdate from t_im_invcountbill").get(0).get("finvaccdate")).getTime());
	}

	private static void source(String key, long warehouse, long material, int qty, String biztime) {
		sql("insert into t_im_inv_realbalance_sp (fid, fkeycol, forgid, fwarehouseid, fmaterialid, fqty, fbaseqty, fbiztime)"
				+ " values (?,?,?,?,?,?,?,?)", Store.nextId(), key, ORG, warehouse, material, qty, qty, at(biztime));
	}

	@Test
	public void serialNumbersOfTheBalanceGoToTheSubEntry() {
		balance(501, 11, 201, 2);
		// Track 1 points at balance 501, and all three serials hang off it through relation rows
		// 10 to 12.
		sql("insert into t_bd_snmovetrack (fid, fnowinvaccid) values (1, 501)");
		String[][] sns = {{"SN1", "B"}, {"SN2", "C"}, {"SN3", "A"}};
		for (int i = 0; i < sns.length; i++) {
			sql("insert into t_bd_snmovetrack_rel (fid, ftrackid, fsnmainfileid) values (?, 1, ?)", 10 + i, 20 + i);
			sql("insert into t_bd_snmainfile (fid, fnumber, fsnstatus, ffinalaudittrailid) values (?,?,?,?)", 20 + i, sns[i][0], sns[i][1], 10 + i);
		}
		DynamicObject scheme = scheme("invacc", "warehouse", null, null);
		scheme.set("countsn", true);

		InvCountSchemeServiceHelper.getInstance().handleLogic(scheme);

		List<String> rows = new ArrayList<>();
		for (Map<String, Object> row : Store.query("select fsn, fentrseq, fmaterial1id, fwarehouse1id, flotnum1 from t_im_invcountbillsnentry order by fsn")) {
			rows.add(row.values().toString());
		}
		// SN3, in status A, is left out, and SN1 and SN2 copy row 1's material, warehouse and lot.
		assertEquals("[[SN1, 1, 201, 11, L1], [SN2, 1, 201, 11, L1]]", rows.toString());
	}

	@Test
	public void refusals() {
		// The checks run in a fixed order: a snapshot backup is refused first, then an empty split
		// row even before stock is looked for, then missing stock.
		assertRefused(scheme("snapshot", "warehouse", null, null), "只支持数据备份条件");
		assertRefused(scheme("invacc", "warehouse", null, null), "盘点方案“CS-1”审核生成盘点表时未发现相关账存信息");
		assertRefused(scheme("invacc", "", null, null), "盘点方案分单规则存在空行");
		balance(501, 11, 201, 2);
		// With stock present, removing the bill types triggers the bill type message.
		sql("delete from t_bas_billtype");
		assertRefused(scheme("invacc", "warehouse", null, null), "请先设置盘点表的单据类型");
		// With the bill types still gone, clearing the warehouse setup gives the warehouse
		// message, so that check runs before the bill type check.
		sql("delete from t_im_warehousesetup");
		assertRefused(scheme("invacc", "warehouse", null, null), "当前组织下没有已结束初始化的仓库");
		// No refused audit leaves a count bill behind.
		assertEquals(0, bills().size());
	}

	private static void assertRefused(DynamicObject scheme, String message) {
		// fail throws an AssertionError, which the catch does not take, so a missing refusal fails
		// the test; messages are matched by prefix.
		try {
			InvCountSchemeServiceHelper.getInstance().handleLogic(scheme);
			fail("no refusal: " + message);
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void noStockSchemeYieldsOneEmptyBill() {
		DynamicObject scheme = scheme("invacc", "warehouse", null, null);
		// With isnoinvcount set and no balance at all, one header without lines is created instead
		// of the no-stock refusal.
		scheme.set("isnoinvcount", true);

		InvCountSchemeServiceHelper.getInstance().handleLogic(scheme);

		assertEquals("[ A 9 77:]", bills().toString());
	}
}
