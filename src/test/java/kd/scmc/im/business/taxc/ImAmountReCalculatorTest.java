/*
 * Checks ImAmountReCalculator on a purchase-in bill whose two rows hold quantity 10, price 10,
 * amount 100 and local amount 700 at exchange rate 7. processTaxAmounts takes tax records keyed by
 * entry id, refills each matching row's tax figures and returns the indexes of rows whose rate
 * must be cleared. calculateAmounts then recomputes the row amounts, and buildFillBack collects
 * per-row values for the tax records. A row with no records keeps its figures.
 */
package kd.scmc.im.business.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Tax codes 1 (input tax, deductible adds to cost), 2 (output), 3 (other); tax rates 11 (13%), 12 (6%). */
public class ImAmountReCalculatorTest extends StoreTestBase {

	private static DynamicObject bill() {
		// Currency 1 rounds amounts to 2 places and prices to 4, which gives the scales asserted
		// below.
		sql("insert into t_taxc_taxcode (fid, ftaxcodeproperty, fimpactcost1) values (1,'jx','positive'),(2,'xx','negative'),(3,'qt','positive')");
		sql("insert into t_bd_taxrate (fid, ftaxrate) values (11,13),(12,6)");
		sql("insert into t_bd_currency (fid, famtprecision, fpriceprecision) values (1,2,4)");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("settlecurrency", 1L);
		bill.set("currency", 1L);
		bill.set("exchangerate", new BigDecimal("7"));
		bill.set("quotation", "0");
		for (long id = 501; id <= 502; id++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", id);
			row.set("qty", new BigDecimal("10"));
			row.set("price", new BigDecimal("10"));
			row.set("amount", new BigDecimal("100"));
			row.set("curamount", new BigDecimal("700"));
			row.set("taxrate", new BigDecimal("5"));
		}
		return bill;
	}

	/** A tax record with one entry per (tax code, tax, rate, rate id, deductible tax). */
	private static DynamicObject record(Object[]... entries) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("taxc_taxrecord");
		for (Object[] e : entries) {
			DynamicObject entry = record.getDynamicObjectCollection("tradingtaxrentry").addNew();
			entry.set("taxcode", e[0]);
			entry.set("tax", new BigDecimal(e[1].toString()));
			entry.set("taxrate", new BigDecimal(e[2].toString()));
			entry.set("taxrateid", e[3]);
			entry.set("deductibletax", new BigDecimal(e[4].toString()));
		}
		return record;
	}

	@Test
	public void refillsTaxFiguresFromTaxRecordsAndBuildsTheFillBack() {
		DynamicObject bill = bill();
		Map<Long, List<DynamicObject>> records = new HashMap<>();
		records.put(501L, Arrays.asList(record(new Object[] { 1L, 13, 13, 11L, 13 }, new Object[] { 3L, 0, 0, 12L, 2 })));
		assertTrue(ImAmountReCalculator.processTaxAmounts(bill, "im_purinbill", "billentry", records).isEmpty());
		ImAmountReCalculator.calculateAmounts(bill, "im_purinbill");
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		// Rate id 11 comes from the input-tax entry, not from the rate-0 one. Tax 13 at rate 7
		// gives 91.00, and added to amount 100 it gives 113, which is 11.3000 over quantity 10.
		assertEquals(11L, row.getDynamicObject("taxrateid").getLong("id"));
		assertEquals(new BigDecimal("91.00"), row.getBigDecimal("curtaxamount"));
		assertEquals(new BigDecimal("113"), row.getBigDecimal("amountandtax"));
		assertEquals(new BigDecimal("11.3000"), row.getBigDecimal("priceandtax"));
		// Deductible 13 + 2 = 15 gives 105.00 at rate 7 and a rate of 15 on amount 100. The 686.00
		// below matches 700 + 91 − 105.
		assertEquals(new BigDecimal("105.00"), row.getBigDecimal("curdeductibleamt"));
		assertEquals(new BigDecimal("15.0000"), row.getBigDecimal("deductiblerate"));
		assertEquals(new BigDecimal("686.00"), row.getBigDecimal("intercostamt"));
		// the row without records keeps its rate
		assertEquals(0, new BigDecimal("5").compareTo(bill.getDynamicObjectCollection("billentry").get(1).getBigDecimal("taxrate")));

		TaxcRecordFillBack fillBack = ImAmountReCalculator.buildFillBack(bill, "im_purinbill");
		assertEquals(new BigDecimal("686.00"), fillBack.get("intercostamt").get(0));
		assertEquals(new BigDecimal("13"), fillBack.get("taxamount").get(0));
	}

	@Test
	public void twoTaxRatesOnARowAskToClearTheRate() {
		DynamicObject bill = bill();
		Map<Long, List<DynamicObject>> records = new HashMap<>();
		records.put(502L, Arrays.asList(record(new Object[] { 1L, 13, 13, 11L, 0 }), record(new Object[] { 2L, 6, 6, 12L, 0 })));
		// Two records on row 502, the second row, each carrying its own rate, make the method
		// return that row's index 1.
		assertEquals(Collections.singleton(1), ImAmountReCalculator.processTaxAmounts(bill, "im_purinbill", "billentry", records));
		// A null bill gives an empty set rather than an exception.
		assertTrue(ImAmountReCalculator.processTaxAmounts(null, "im_purinbill", "billentry", records).isEmpty());
		// The row's rate becomes the sum 13 + 6. compareTo is used because BigDecimal equals would
		// also compare scale.
		assertEquals(0, new BigDecimal("19").compareTo(bill.getDynamicObjectCollection("billentry").get(1).getBigDecimal("taxrate")));
	}
}
