/*
 * Checks amount and price recalculation on bill entries. SimpleAlgorithmForBotp covers quantity ×
 * price with currency rounding, TaxAlgorithmForBotp covers tax, discount and local-currency
 * amounts, and TaxAlgorithmForForm covers changes made through a form view. Each test seeds the
 * currencies, builds billentry rows from quantity and price pairs, and compares exact BigDecimal
 * scales.
 */
package kd.scmc.im.business.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Currencies: 1 (amounts 2 decimals, prices 4), 2 (amounts 0 decimals, prices 2). */
public class AlgorithmTest extends StoreTestBase {

	private static DynamicObject bill(String entity, String... qtyPrice) {
		sql("insert into t_bd_currency (fid, famtprecision, fpriceprecision) values (1,2,4),(2,0,2)");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		// Arguments come in quantity and price pairs, so four values make two rows.
		for (int i = 0; i < qtyPrice.length; i += 2) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("qty", new BigDecimal(qtyPrice[i]));
			row.set("price", new BigDecimal(qtyPrice[i + 1]));
		}
		return bill;
	}

	private static BigDecimal get(DynamicObject bill, int row, String key) {
		return bill.getDynamicObjectCollection("billentry").get(row).getBigDecimal(key);
	}

	@Test
	public void simpleAmountsByQuantityAndFromInputAmounts() {
		DynamicObject bill = bill("im_otherinbill", "3", "1.255");
		new SimpleAlgorithmForBotp(bill).reCalFields();
		// 3 × 1.255 = 3.765, and with no settlement currency the amount keeps 10 decimals.
		assertEquals(new BigDecimal("3.7650000000"), get(bill, 0, "amount"));
		bill.set("settlecurrency", 1L);
		new SimpleAlgorithmForBotp(bill).reCalFields();
		// With currency 1, 3.765 rounds half up to 3.77.
		assertEquals(new BigDecimal("3.77"), get(bill, 0, "amount"));
		bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("10"));
		new SimpleAlgorithmForBotp(bill).reCalInitFields();
		// The price is recovered from the input amount as 10 / 3 at price precision 4, which is
		// 3.3333.
		assertEquals(new BigDecimal("3.3333"), get(bill, 0, "price"));

		DynamicObject trans = bill("im_transdirbill", "3", "1.255");
		trans.set("settlescurrency", 2L);
		// Transfer bills name their currency field settlescurrency, and currency 2 rounds 3.765 to
		// 4.
		new SimpleAlgorithmForBotp(trans, "settlescurrency").reCalFields();
		assertEquals(new BigDecimal("4"), get(trans, 0, "amount"));
	}

	private static DynamicObject taxBill() {
		DynamicObject bill = bill("im_purinbill", "10", "10", "10", "10");
		bill.set("settlecurrency", 1L);
		bill.set("currency", 1L);
		bill.set("exchangerate", new BigDecimal("7"));
		bill.set("quotation", "0");
		for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
			row.set("taxrate", new BigDecimal("13"));
			// Discount type A with rate 10 takes 10% off each row, as the 90.00 amount below
			// shows.
			row.set("discounttype", "A");
			row.set("discountrate", new BigDecimal("10"));
		}
		return bill;
	}

	@Test
	public void taxAmountsByQuantityAmountAndAmountWithTax() {
		DynamicObject bill = taxBill();
		new TaxAlgorithmForBotp(bill).reCalFields();
		// Per row: priceandtax 10 × 1.13 = 11.30, discount 10 × 11.30 × 10% = 11.30, amount 100
		// less 10% = 90.00, tax 90 × 13% = 11.70, total 101.70, local 101.70 × 7 = 711.90, and
		// actual tax price 101.70 / 10 = 10.17.
		assertEquals(new BigDecimal("11.3000"), get(bill, 0, "priceandtax"));
		assertEquals(new BigDecimal("11.30"), get(bill, 0, "discountamount"));
		assertEquals(new BigDecimal("90.00"), get(bill, 0, "amount"));
		assertEquals(new BigDecimal("11.70"), get(bill, 0, "taxamount"));
		assertEquals(new BigDecimal("101.70"), get(bill, 0, "amountandtax"));
		assertEquals(new BigDecimal("711.90"), get(bill, 0, "curamountandtax"));
		assertEquals(new BigDecimal("10.1700"), get(bill, 0, "actualtaxprice"));

		// amount 180 on a normal row gives the price back; a gift row is recalculated from its quantity
		bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("180"));
		bill.getDynamicObjectCollection("billentry").get(1).set("amount", new BigDecimal("180"));
		bill.getDynamicObjectCollection("billentry").get(1).set("ispresent", true);
		new TaxAlgorithmForBotp(bill).reCalByAmount();
		// Row 0 works back to a price of 180 / (10 × 0.9) = 20 and tax 180 × 13% = 23.40, while
		// gift row 1 ignores its 180 and gets 90.00 from its quantity.
		assertEquals(new BigDecimal("20.0000"), get(bill, 0, "price"));
		assertEquals(new BigDecimal("23.40"), get(bill, 0, "taxamount"));
		assertEquals(new BigDecimal("90.00"), get(bill, 1, "amount"));

		bill.set("istax", true);
		bill.getDynamicObjectCollection("billentry").get(0).set("amountandtax", new BigDecimal("101.70"));
		new TaxAlgorithmForBotp(bill).reCalByAmountAndTax();
		// With istax set, 101.70 / (10 × 0.9) = 11.30 gives the tax price and 101.70 / 1.13 =
		// 90.00 gives the amount.
		assertEquals(new BigDecimal("11.3000"), get(bill, 0, "priceandtax"));
		assertEquals(new BigDecimal("90.00"), get(bill, 0, "amount"));

		bill.set("quotation", "1");
		new TaxAlgorithmForBotp(bill).reCalAmountFields();
		// Quotation 1 divides by the rate instead, so 90 / 7 = 12.857, which rounds to 12.86.
		assertEquals(new BigDecimal("12.86"), get(bill, 0, "curamount"));
	}

	private static FormView form(DynamicObject bill) {
		FormView view = new FormView(new BillDataModel(bill));
		view.addControl(new EntryGrid("billentry")).addControl(new FieldEdit("amount"));
		return view;
	}

	private static PropertyChangedArgs change(FormView view, String entry, String key, int row) {
		// A null entry means a header field, looked up on the main type; otherwise the property
		// comes from the named entry type.
		kd.bos.entity.EntityType type = entry == null ? view.getModel().getDataEntityType()
				: view.getModel().getDataEntityType().getAllEntities().get(entry);
		return new PropertyChangedArgs(type.getProperty(key), new ChangeData(row, null));
	}

	@Test
	public void formRecalculatesTheChangedRowOrAllRowsOnAHeaderChange() {
		DynamicObject bill = taxBill();
		FormView view = form(bill);
		bill.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal("20"));
		new TaxAlgorithmForForm(view).calByChange(change(view, "billentry", "qty", 1));
		// Only the changed row is recalculated, giving 20 × 10 × 0.9 = 180.00, while row 0 stays
		// at zero and the view records cell amount#1 as updated.
		assertEquals(new BigDecimal("180.00"), get(bill, 1, "amount"));
		assertEquals(0, get(bill, 0, "amount").signum());
		assertTrue(view.updated.contains("amount#1"));

		bill.set("exchangerate", new BigDecimal("2"));
		new TaxAlgorithmForForm(view).calByChange(change(view, null, "exchangerate", 0));
		// A header change recalculates every row, giving 180 × 2 = 360.00 and 0 × 2 = 0.00, and
		// the view records the whole billentry grid as updated.
		assertEquals(new BigDecimal("360.00"), get(bill, 1, "curamount"));
		assertEquals(new BigDecimal("0.00"), get(bill, 0, "curamount"));
		assertTrue(view.updated.contains("billentry"));
	}

	@Test
	public void formClearsAndShowsAnAmountOutOfRange() {
		DynamicObject bill = taxBill();
		FormView view = form(bill);
		bill.getDynamicObjectCollection("billentry").get(0).set("price", new BigDecimal("1E21"));
		new TaxAlgorithmForForm(view).calByChange(change(view, "billentry", "price", 0));
		// 1E21 × 10 × 0.9 = 9E21 exceeds the range, so the amount is cleared to null and an error
		// naming amount is shown.
		assertNull(get(bill, 0, "amount"));
		assertEquals("error", view.shown.get(0).kind);
		assertTrue(view.shown.get(0).msg.contains("amount"));
	}
}
