/*
 * Tests DefaultMatchingRuleOutExpand, which runs after matching has split a row. Each returned-row
 * map gives the split's start index, row count, quantity column, total quantity and the field
 * values before the split. The expected results show the last split row taking the rounding
 * remainder, so the parts sum back to the totals. Discount rate and prices are then recomputed by
 * discount type. Both the form path handleAfter and the bill-object path handleAfterForDynObj are
 * covered, plus the lot copy on direct transfers and an empty list.
 */
package kd.scmc.im.business.helper.matchruleout;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * A sales-out row of 3 pcs, amount 10.00, amount with tax 11.30 and discount 0.30 (rate discount), split into three rows
 * of 1 pc whose amounts were worked out per row: 3.33, 3.77 and 0.10 each.
 */
public class DefaultMatchingRuleOutExpandTest extends MatchingRuleOutTestBase {

	private static DynamicObject splitBill() {
		DynamicObject bill = bill("1", "1", "1");
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			row.set("amount", new BigDecimal("3.33"));
			row.set("amountandtax", new BigDecimal("3.77"));
			row.set("discountamount", new BigDecimal("0.10"));
			row.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
		}
		return bill;
	}

	/**
	 * All AMOUNTS fields start at zero, so only amount, amount with tax and discount carry totals;
	 * the split starts at row 0 and spans 3 rows.
	 */
	private static List<Map<String, Object>> returnRows() {
		Map<String, Object> before = new HashMap<>();
		for (String amount : AMOUNTS) {
			before.put(amount, new BigDecimal("0.00"));
		}
		before.put("amount", new BigDecimal("10.00"));
		before.put("amountandtax", new BigDecimal("11.30"));
		before.put("discountamount", new BigDecimal("0.30"));
		Map<String, Object> row = new HashMap<>();
		row.put("returnRowIndex", 0);
		row.put("returnRowNums", 3);
		row.put("qtyCol", "qty");
		row.put("qty", new BigDecimal("3"));
		row.put("expandNeedFieldValues", before);
		return Collections.singletonList(row);
	}

	/**
	 * stripTrailingZeros makes 0.10 and 0.1 compare alike, so the assertions do not depend on
	 * scale.
	 */
	private static String last(DynamicObject bill, String field) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
		return rows.get(rows.size() - 1).getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	@Test
	public void formRowsTakeTheTailDifferenceAndPricesByDiscountType() {
		DynamicObject bill = splitBill();
		FormView view = form(bill);
		new DefaultMatchingRuleOutExpand().handleAfter(view, ENTRY, returnRows());
		// Tail row: 10.00 - 2 × 3.33 = 3.34 and 11.30 - 2 × 3.77 = 3.76, while the discount 0.30 -
		// 2 × 0.10 stays at 0.10.
		assertEquals("3.34", last(bill, "amount"));
		assertEquals("3.76", last(bill, "amountandtax"));
		// rate 0.10 / (3.76 + 0.10) of the price before discount: 3.86 with tax
		assertEquals("2.5906735751", last(bill, "discountrate"));
		// Price with tax is (3.76 + 0.10) / 1 pc.
		assertEquals("3.86", last(bill, "priceandtax"));
		// Rows before the last keep their own amounts.
		assertEquals("3.33", bill.getDynamicObjectCollection(ENTRY).get(0).getBigDecimal("amount").toPlainString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void redRowsKeepTheirSign() {
		DynamicObject bill = bill("-1", "-1", "-1");
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			row.set("amount", new BigDecimal("-3.33"));
		}
		List<Map<String, Object>> rows = returnRows();
		// Quantity and the amount total are negated, so the tail is -10.00 - 2 × (-3.33) = -3.34.
		rows.get(0).put("qty", new BigDecimal("-3"));
		((Map<String, Object>) rows.get(0).get("expandNeedFieldValues")).put("amount", new BigDecimal("-10.00"));
		new DefaultMatchingRuleOutExpand().handleAfter(form(bill), ENTRY, rows);
		assertEquals("-3.33", bill.getDynamicObjectCollection(ENTRY).get(1).getBigDecimal("amount").toPlainString());
		assertEquals("-3.34", last(bill, "amount"));
	}

	@Test
	public void billObjectLastRowTakesTheTailDifference() {
		DynamicObject bill = splitBill();
		// a unit discount on a bill with tax: the rate is the discount per unit, whatever the tax rate
		bill.set("istax", true);
		for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
			row.set("discounttype", DiscountTypeEnum.UNITDIS.getValue());
			row.set("taxrate", new BigDecimal("13"));
		}
		// The tail amounts match the form path; with a unit discount the rate equals the 0.10
		// discount per unit.
		new DefaultMatchingRuleOutExpand().handleAfterForDynObj(FORM, ENTRY, bill, returnRows());
		assertEquals("3.34", last(bill, "amount"));
		assertEquals("3.76", last(bill, "amountandtax"));
		assertEquals("0.1", last(bill, "discountrate"));
		assertEquals("3.86", last(bill, "priceandtax"));
	}

	private static DynamicObject transferBill() {
		sql("insert into t_bd_lot (fid, fnumber) values (7,'L7')");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_transdirbill");
		bill.set("transtype", "A");
		DynamicObject row = bill.getDynamicObjectCollection(ENTRY).addNew();
		row.set("lotnumber", "L7");
		row.set("lot", 7L);
		return bill;
	}

	@Test
	public void directTransferSplitRowsTakeTheOutboundLotInbound() {
		DynamicObject bill = transferBill();
		List<Map<String, Object>> rows = returnRows();
		// A single-row split still runs the transfer handling.
		rows.get(0).put("returnRowNums", 1);
		new DefaultMatchingRuleOutExpand().handleAfterForDynObj("im_transdirbill", ENTRY, bill, rows);
		DynamicObject row = bill.getDynamicObjectCollection(ENTRY).get(0);
		// On a transfer bill, the split row's inbound lot number and lot are copied from its
		// outbound ones.
		assertEquals("L7", row.getString("inlotnumber"));
		assertEquals(7L, row.getDynamicObject("inlot").getPkValue());
	}

	@Test
	public void noReturnedRowsChangeNothing() {
		DynamicObject bill = transferBill();
		new DefaultMatchingRuleOutExpand().handleAfterForDynObj("im_transdirbill", ENTRY, bill, Collections.emptyList());
		// With no returned rows, the inbound lot number stays empty.
		assertEquals("", bill.getDynamicObjectCollection(ENTRY).get(0).getString("inlotnumber"));
	}
}
