/*
 * Checks ImBillBotpHelp on bills produced by a conversion. converted() seeds the bill type,
 * business types, scheme, currencies, rate, units and material, then returns one purchase-in bill
 * with a filled row. afterConcerts and afterConvert then fill the defaults, exchange rate,
 * amounts, owner, keeper and second unit, and refuse a business type with no scheme.
 * handleOperatorByBotp sets the operator, operator group and department from operator and user
 * records, and clears them when the user's operator record is invalid.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.service.SchemeTestBase;

/**
 * Purchase-in bill type 11; business types 21 (with scheme 31: in-update, inventory type 41 owned and kept by orgs,
 * status 51) and 22 (no scheme); currencies 1 (local) and 2 (settlement), 1 unit of 2 = 7 of 1 in rate table 901;
 * material 41 with base unit pcs (1) and auxiliary unit box (2), 1 box = 12 pcs.
 */
public class ImBillBotpHelpTest extends SchemeTestBase {

	/**
	 * The bizType argument picks 21, which has scheme 31, or 22, which has none.
	 */
	private static DynamicObject converted(long bizType) {
		sql("insert into t_bas_billtype (fid, fnumber, fbillformid, fstatus, fenable, fisdefault) values (11,'PUR_BT','im_purinbill','C','1','1')");
		sql("insert into t_bd_biztype (fid, fnumber) values (21,'110'),(22,'120')");
		sql("insert into t_im_invscheme (fid, fnumber, fbillform, fenable, fisinupdate) values (31,'S31','im_purinbill','1','1')");
		sql("insert into t_im_invscheme_bitypeentry (fentryid, fid, fbiztypeid, fbiztypeisdefault) values (1,31,21,'1')");
		sql("insert into t_im_invscheme_invtypeentry (fentryid, fid, finvtypeid, finvtypeisdefault, fownertype1, fkeepertype1) values (1,31,41,'1','bos_org','bos_org')");
		sql("insert into t_im_invscheme_invstatusentry (fentryid, fid, finvstatusid, finvstatusisdefault) values (1,31,51,'1')");
		sql("insert into t_bd_invtype (fid, fnumber) values (41,'T41')");
		sql("insert into t_bd_invstatus (fid, fnumber) values (51,'S51')");
		sql("insert into t_bd_currency (fid, famtprecision, fpriceprecision) values (1,2,4),(2,2,4)");
		// Rate table 901 gives 1 unit of currency 2 = 7 of currency 1, with quote type 0.
		sql("insert into t_bd_exrate (fid, fexctable, forgcur, fcur, feffectdate, fexcval, fquotetype) values (1,901,2,1,?,7,'0')", at("2026-01-01T00:00"));
		sql("insert into t_bd_exratetable (fid) values (901)");
		sql("insert into t_bd_measureunits (fid, fnumber, fprecision, fprecisionaccount) values (1,'pcs',0,'1'),(2,'box',2,'1')");
		sql("insert into t_bd_material (fid, fnumber, fbaseunitid, fauxptyunitid) values (31,'M31',1,2)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (41,31)");
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fdesmuidid, fnumerator, fdenominator) values (51,31,2,1,12,1)");
		DynamicObject bill = bill("im_purinbill", "biztype", bizType, "currency", 1L, "settlecurrency", 2L, "exratetable", 901L,
				"exratedate", at("2026-03-01T00:00"), "bizorg", ORG);
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		row.set("material", 41L);
		row.set("qty", new BigDecimal("10"));
		row.set("price", new BigDecimal("10"));
		row.set("taxrate", new BigDecimal("13"));
		// baseqty is set to 24 on its own, not derived from qty, and the second-unit quantity is
		// expected from it.
		row.set("baseqty", new BigDecimal("24"));
		return bill;
	}

	@Test
	public void aConvertedBillGetsDefaultsRatesAmountsOwnersAndUnits() {
		List<DynamicObject> bills = ImBillBotpHelp.afterConcerts("im_purinbill", Arrays.asList(converted(21L)));
		DynamicObject bill = bills.get(0);
		// Bill type 11 is the only one seeded and is flagged as default.
		assertEquals(11L, bill.getDynamicObject("billtype").getPkValue());
		// Scheme 31 is found through its default business-type entry for 21.
		assertEquals(31L, bill.getDynamicObject("invscheme").getPkValue());
		// The quotation comes from the rate row's quote type 0.
		assertEquals("0", bill.getString("quotation"));
		assertEquals(0, new BigDecimal("7").compareTo(bill.getBigDecimal("exchangerate")));
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		// Qty 10 times price 10 is 100, plus 13 percent tax gives 113, scaled to the currency's
		// amount precision of 2.
		assertEquals(new BigDecimal("113.00"), row.getBigDecimal("amountandtax"));
		// 113 times the rate 7 gives 791.00.
		assertEquals(new BigDecimal("791.00"), row.getBigDecimal("curamountandtax"));
		assertEquals(41L, row.getDynamicObject("invtype").getPkValue());
		assertEquals(51L, row.getDynamicObject("invstatus").getPkValue());
		assertEquals("bos_org", row.getString("ownertype"));
		// The owner is expected as id 200, not ORG, while the keeper below is ORG.
		assertEquals(200L, row.getDynamicObject("owner").getPkValue());
		assertEquals(ORG, row.getDynamicObject("keeper").getPkValue());
		assertEquals(2L, row.getDynamicObject("unit2nd").getPkValue());
		// Base quantity 24 pcs divided by 12 pcs per box gives 2, scaled to box precision 2.
		assertEquals(new BigDecimal("2.00"), row.getBigDecimal("qtyunit2nd"));
	}

	@Test
	public void aBusinessTypeWithoutSchemeIsRefused() {
		try {
			ImBillBotpHelp.afterConvert("im_purinbill", converted(22L));
			fail();
		} catch (KDBizException e) {
			// The refusal names the bill form in its message.
			assertTrue(e.getMessage(), e.getMessage().contains("im_purinbill"));
		}
	}

	@Test
	public void theCurrentUsersOperatorGroupAndDepartmentAreSet() {
		// One enabled operator group under ORG, with valid operators 61 for USER and 63 for user
		// 3.
		sql("insert into t_bd_operatorgroup (fid, fcreateorgid, foperatorgrouptype, fenable) values (60, ?, 'KCZ', '1')", ORG);
		sql("insert into t_bd_operator (fid, foperatorid, foperatorgrpid, finvalid) values (61, ?, 60, '0'), (63, 3, 60, '0')", USER);
		sql("insert into t_sec_user (fid, fnumber) values (?, 'U1'), (3, 'U3')", USER);
		// USER is placed in department 300 and user 3 in 330.
		sql("insert into t_sec_userposition (fentryid, fid, fdptid) values (1, ?, 300), (2, 3, 330)", USER);
		DynamicObject bill = bill("im_purinbill");
		DynamicObject withOperator = bill("im_purinbill", "operator", 61L);
		DynamicObject withOtherOperator = bill("im_purinbill", "operator", 63L);
		ImBillBotpHelp.handleOperatorByBotp(new ExtendedDataEntity[] { new ExtendedDataEntity(bill, 0, 0), new ExtendedDataEntity(withOperator, 1, 0),
				new ExtendedDataEntity(withOtherOperator, 2, 0) }, (BillEntityType) EntityMetadataCache.getDataEntityType("im_purinbill"));
		// The bill without an operator gets the current user's operator 61 and its group.
		assertEquals(61L, bill.getDynamicObject("operator").getPkValue());
		assertEquals(60L, bill.getDynamicObject("operatorgroup").getPkValue());
		assertEquals(300L, bill.getDynamicObject("dept").getPkValue());
		assertEquals(300L, withOperator.getDynamicObject("dept").getPkValue());
		// The department follows the operator's user, so operator 63 gives 330, not the current
		// user's 300.
		assertEquals(330L, withOtherOperator.getDynamicObject("dept").getPkValue());
	}

	@Test
	public void aUserWithoutAValidOperatorRecordLosesTheOperatorGroup() {
		sql("insert into t_bd_operatorgroup (fid, fcreateorgid, foperatorgrouptype, fenable) values (60, ?, 'KCZ', '1')", ORG);
		// The only operator record for USER is invalid.
		sql("insert into t_bd_operator (fid, foperatorid, foperatorgrpid, finvalid) values (61, ?, 60, '1')", USER);
		DynamicObject bill = bill("im_purinbill", "operatorgroup", 60L);
		ImBillBotpHelp.handleOperatorByBotp(new ExtendedDataEntity[] { new ExtendedDataEntity(bill, 0, 0) },
				(BillEntityType) EntityMetadataCache.getDataEntityType("im_purinbill"));
		assertNull(bill.get("operator"));
		// Both the operator and the group set beforehand are cleared.
		assertNull(bill.get("operatorgroup"));
	}

	@Test
	public void anOtherInBillWithoutSettlementCurrencyTakesTheOrgsBaseCurrency() {
		// Used only to seed the data; the returned bill is not used.
		converted(21L);
		// Moving the scheme to the other-in form lets business type 21 find it there.
		sql("update t_im_invscheme set fbillform = 'im_otherinbill'");
		// This row gives ORG base currency 1 and rate table 901.
		sql("insert into t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrencyid, fexratetableid) values (1,?,1,901)", ORG);
		DynamicObject bill = bill("im_otherinbill", "biztype", 21L, "billtype", 11L);
		ImBillBotpHelp.afterConvert("im_otherinbill", bill);
		// The bill had no settlement currency and takes the org's base currency 1.
		assertEquals(1L, bill.getDynamicObject("settlecurrency").getPkValue());
		assertEquals(31L, bill.getDynamicObject("invscheme").getPkValue());
		assertEquals(ORG, bill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("keeper").getPkValue());
	}
}
