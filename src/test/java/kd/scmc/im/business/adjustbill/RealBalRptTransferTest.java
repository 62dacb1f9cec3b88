/*
 * Drives the transfer that BillTransferFactory returns for KEY, starting from balance 71. Open
 * mode splits the balance into given lots and unopen mode clears named fields. A batch containing
 * a bad argument leaves no bills, balances over the serial limit each get an error, and a second
 * enabled add rule is refused.
 */
package kd.scmc.im.business.adjustbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.adjustbill.factory.BillTransferFactory;
import kd.scmc.im.business.adjustbill.service.IBillTransfer;

public class RealBalRptTransferTest extends AdjustBillTestBase {
	private static final String KEY = "realbalrpt_adjustbill_std_bt_s_b";

	private static DynamicObject afterRow(String lot, String baseQty) {
		// Sets only the lot and base quantity, on a row of a new im_midwayopenlot's
		// realbalentryentity, which is the row type passed in _after_rows.
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_midwayopenlot").getDynamicObjectCollection("realbalentryentity").addNew();
		row.set("realballot", lot);
		row.set("baseqty", dec(baseQty));
		return row;
	}

	@Test
	public void openModeMakesAuditedBillWithSerialRelations() {
		stock();
		Map<String, Object> arg = balanceArg(71);
		arg.put("_mode", "open");
		// Lots of 2 and 3 add up to the balance's base quantity of 5.
		arg.put("_after_rows", Arrays.asList(afterRow("L1", "2"), afterRow("L2", "3")));
		OperationResult result = BillTransferFactory.getBillTransfer(KEY).transfer(Collections.singletonList(arg));

		assertTrue(result.isSuccess());
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "im_adjustbill");
		// C is StatusEnum's audited code, so a single transfer call yields an audited bill.
		assertEquals("C", bill.getString("billstatus"));
		assertEquals(100L, bill.getLong("org"));
		DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
		assertEquals(71L, entry.getLong("invaccid"));
		assertEquals(31L, entry.getLong("material"));
		assertEquals(0, dec("5").compareTo(entry.getBigDecimal("baseqty")));
		List<String> lots = new ArrayList<>();
		for (DynamicObject after : entry.getDynamicObjectCollection("afterentity")) {
			lots.add(after.getString("lotnumber1") + ":" + after.getBigDecimal("baseqty1").intValue() + ":" + after.getLong("warehouse1"));
		}
		// Each after row keeps its lot and base quantity and takes warehouse 61 from the balance.
		assertEquals(Arrays.asList("L1:2:61", "L2:3:61"), lots);
		// out row: all three numbers; in rows: two and one, in the detail query's order
		List<String> sns = new ArrayList<>();
		for (DynamicObject rel : snRelations()) {
			sns.add(rel.getString("entrykey") + rel.getString("srcinvflu") + rel.getString("snnumber"));
		}
		// Each string is entrykey + srcinvflu + snnumber in snRelations order, so afterentity with
		// flag 1 sorts before billentry with flag 2.
		assertEquals(Arrays.asList("afterentity1SN1", "afterentity1SN2", "afterentity1SN3", "billentry2SN1", "billentry2SN2", "billentry2SN3"), sns);
	}

	@Test
	public void unopenModeClearsTheGivenFields() {
		stock();
		sql("update t_im_inv_realbalance set flotnum = 'L9' where fid = 71");
		Map<String, Object> arg = balanceArg(71);
		arg.put("_mode", "unopen");
		arg.put("_unopen_fields", Collections.singleton("lotnum"));
		OperationResult result = BillTransferFactory.getBillTransfer(KEY).transfer(Collections.singletonList(arg));

		DynamicObject entry = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "im_adjustbill")
				.getDynamicObjectCollection("billentry").get(0);
		// The before side keeps the balance's lot L9, and only the after side's lot is blanked,
		// while qty1 still carries the full 5.
		assertEquals("L9", entry.getString("lotnumber"));
		DynamicObject after = entry.getDynamicObjectCollection("afterentity").get(0);
		assertEquals("", after.getString("lotnumber1"));
		assertEquals(0, dec("5").compareTo(after.getBigDecimal("qty1")));
	}

	@Test
	public void failedBatchDeletesTheSavedBills() {
		stock();
		Map<String, Object> arg = balanceArg(71);
		List<Map<String, Object>> args = new ArrayList<>(Collections.nCopies(500, arg));
		// The 501st argument carries only an id, so the batch fails, and no adjustment bill may
		// remain.
		args.add(Collections.singletonMap("id", 71L));
		assertFalse(BillTransferFactory.getBillTransfer(KEY).transfer(args).isSuccess());
		assertEquals(0, adjustBills().length);
	}

	@Test
	public void balancesOverSerialLimitAreRefusedEach() {
		stock();
		// balance 72 takes SN3: 71 keeps two numbers, 72 one, both over a limit of 0
		sql("insert into t_im_inv_realbalance (fid, forgid, fwarehouseid, fmaterialid, funitid, fbaseunitid, fqty, fbaseqty) values (72,100,61,31,1,1,1,1)");
		sql("update t_bd_snmovetrack set fnowinvaccid = 72 where fid = 203");
		// Limit 0 makes any serial count too many, and the old limit is restored in finally
		// because the field is static.
		int limit = serialLimit(0);
		try {
			OperationResult result = BillTransferFactory.getBillTransfer(KEY).transfer(Arrays.asList(balanceArg(71), balanceArg(72)));
			assertFalse(result.isSuccess());
			Set<Object> ids = new HashSet<>();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				// Each error text names the material Bolt and the limit 0.
				assertEquals("物料：Bolt。超过0个序列号。", info.getMessage());
				ids.add(info.getPkValue());
			}
			// There is one error per balance, keyed by balance id, and no bill is saved for either
			// balance.
			assertEquals(new HashSet<>(Arrays.asList(71L, 72L)), ids);
			assertEquals(0, adjustBills().length);
		} finally {
			serialLimit(limit);
		}
	}

	@Test
	public void secondEnabledAddRuleIsRefused() {
		stock();
		// stock already added one add rule, and this call adds a second, so the rule-count check
		// throws before any bill is built.
		adjustRules(1);
		IBillTransfer transfer = new kd.scmc.im.business.adjustbill.service.impl.RealBalRptTransfer();
		try {
			transfer.transfer(Collections.singletonList(balanceArg(71)));
			fail();
		} catch (KDBizException e) {
			assertEquals("形态转换单到即时库存余额表启用的余额增加更新规则数量错误，实际为2个，应该为1个", e.getMessage());
		}
	}
}
