/*
 * Tests InvoiceBizHelper on purchase-in bills. It covers filtering the invoice business type list
 * by the app's cloud and filling an empty type from the supplier's invoice category or the default
 * type. It also covers setting deductible rates by invoice type and taxpayer type, computing
 * deductible and cost amounts on submit, and keeping farm-bill rates. bill() seeds bill types,
 * invoice business types and a currency, then returns an unsaved bill with one entry per taxpayer
 * type. Every entry has tax rate 13 and deductible rate 5.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Invoice business types: the default one, 71 for invoice type 81; bill types 11 (standard) and 12 (farm). */
public class InvoiceBizHelperTest extends StoreTestBase {
	/**
	 * Id of the default invoice business type seeded in bill(); the seed SQL and the assertions
	 * share it.
	 */
	private static final long DEFAULT = 1533341968170710016L;

	private static DynamicObject bill(long billType, String... taxPayerTypes) {
		// These inserts run on every call, so each test calls bill() only once.
		sql("insert into t_bas_billtype (fid, fnumber) values (11,'im_PurInBill_STD_BT_S'),(12,'im_PurInBill_FARM_BT_S')");
		sql("insert into t_bd_invoicebiztype (fid, fnumber, fenable, finvoicetype) values (?,'DEF','1',0),(71,'SPECIAL','1',81)", DEFAULT);
		sql("insert into t_bd_currency (fid, famtprecision, fpriceprecision) values (1,2,4)");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("billtype", billType);
		for (String type : taxPayerTypes) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("taxpayertype", type);
			row.set("taxrate", new BigDecimal("13"));
			row.set("deductiblerate", new BigDecimal("5"));
		}
		return bill;
	}

	@Test
	public void theListIsFilteredByTheAppsCloudAndAnEmptyTypeIsDefaulted() {
		sql("insert into t_meta_bizapp (fid, fappid, fcloudnum) values (1,'im-app','SCMC')");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setAppId("im-app");
		ListShowParameter list = new ListShowParameter();
		InvoiceBizHelper.invoiceBizSelect(new FormView(new BillDataModel(bill(11L)), parameter), list);
		// enable = 1 is combined with the cloud number SCMC, which is found by looking up the
		// form's app id in t_meta_bizapp.
		assertEquals("enable = 1 and (mulbiz.fbasedataid.number = SCMC)", list.getListFilterParameter().getFilter().toString());

		sql("insert into t_bd_invoicetype (fid) values (81)");
		sql("insert into t_bd_supplier (fid, finvoicecategoryid) values (601,81),(602,null)");
		DynamicObject bySupplier = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bySupplier.set("supplier", 601L);
		// Supplier 601's invoice category is 81, which is the invoice type of business type 71, so
		// 71 is filled in.
		InvoiceBizHelper.handleInvoiceBizNull(bySupplier, "im-app");
		assertEquals(71L, bySupplier.getDynamicObject("invoicebiztype").getPkValue());
		DynamicObject noCategory = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		noCategory.set("supplier", 602L);
		// Supplier 602 has no invoice category, so the empty type falls back to the default.
		InvoiceBizHelper.handleInvoiceBizNull(noCategory, "im-app");
		assertEquals(DEFAULT, noCategory.getDynamicObject("invoicebiztype").getPkValue());
	}

	@Test
	public void deductibleRateFollowsTheInvoiceTypeAndTaxpayerAndGivesTheAmounts() {
		DynamicObject bill = bill(11L, "1", "2");
		BillDataModel model = new BillDataModel(bill);
		// Under the default type, the taxpayer-type '1' row takes its tax rate, 13, as the
		// deductible rate, while the '2' row gets 0.
		InvoiceBizHelper.invoiceBizChange(model, BusinessDataServiceHelper.loadSingle(DEFAULT, "bd_invoicebiztype"));
		assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("deductiblerate", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("deductiblerate", 1)));
		model.setValue("taxpayertype", "1", 1);
		model.setValue("invoicebiztype", 71L);
		// Even after row 1 is switched to taxpayer type '1', business type 71 keeps its deductible
		// rate at 0.
		InvoiceBizHelper.taxPayerChange(model, 1);
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("deductiblerate", 1)));

		bill.set("invoicebiztype", DEFAULT);
		bill.set("istax", true);
		bill.set("currency", 1L);
		bill.set("settlecurrency", 1L);
		bill.set("exchangerate", new BigDecimal("7"));
		bill.set("quotation", "0");
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		row.set("amountandtax", new BigDecimal("113"));
		row.set("curamountandtax", new BigDecimal("791"));
		// Row 0 carries deductible rate 13. Tax in 113 at 13% is 13, and 13 times exchange rate 7
		// gives 91 deductible in local currency. Cost is 791 − 91 = 700, and both have two
		// decimals from the currency's amount precision.
		InvoiceBizHelper.handleAlgorithmSubmit(bill);
		assertEquals(new BigDecimal("91.00"), row.getBigDecimal("curdeductibleamt"));
		assertEquals(new BigDecimal("700.00"), row.getBigDecimal("intercostamt"));
	}

	@Test
	public void aFarmBillKeepsItsDeductibleRates() {
		DynamicObject bill = bill(12L, "1");
		bill.set("invoicebiztype", DEFAULT);
		// Bill type 12 is the farm type, so the seeded deductible rate 5 survives the rate
		// handling.
		InvoiceBizHelper.handleDeductibleRateBotp(bill);
		assertEquals(0, new BigDecimal("5").compareTo(bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("deductiblerate")));
	}
}
