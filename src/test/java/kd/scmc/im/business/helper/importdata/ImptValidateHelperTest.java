/*
 * Tests the import checks of ImptValidateHelper against data from ImptTestBase. Each check returns
 * a ValidateResult, and err maps it to null on a pass or to the message on a failure. A pass is
 * therefore asserted with assertNull and a failure by its exact message text. Tests come in pairs
 * per area: one where the checks pass, and often fill derived fields, and one where each check
 * rejects. Several checks write into the bill or row they receive, so later assertions in a test
 * depend on the calls before them.
 */
package kd.scmc.im.business.helper.importdata;

import static kd.scmc.im.business.helper.importdata.ImptValidateHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.ImptTestBase;
import kd.scmc.im.business.helper.impt.ImptDataSourceHelper;
import kd.scmc.im.business.pojo.ValidateResult;

public class ImptValidateHelperTest extends ImptTestBase {

	/** The message of a failed check, null when it passed. */
	private static String err(ValidateResult result) {
		// Returning null on success lets each passing check be asserted with assertNull.
		return result.getIsVaild() ? null : result.getValResult();
	}

	private static List<Long> list(Long... ids) {
		return Arrays.asList(ids);
	}

	/**
	 * An unsaved im_invstart record for one org, used to build the list of orgs counted as
	 * started.
	 */
	private static DynamicObject started(long org) {
		DynamicObject start = BusinessDataServiceHelper.newDynamicObject("im_invstart");
		start.set("org", org);
		return start;
	}

	@Test
	public void checkRunsForImportedSavesAndOtherOperations() {
		DynamicObject bill = bill("im_purinbill");
		// With billcretype 1 even a save is checked; with 2 only other operations such as submit
		// are checked.
		bill.set("billcretype", "1");
		assertTrue(isCheck("save", new ExtendedDataEntity(bill, 0, 0)));
		bill.set("billcretype", "2");
		assertTrue(isCheck("submit", new ExtendedDataEntity(bill, 0, 0)));
		// a bill made by hand is not checked on save
		assertFalse(isCheck("save", new ExtendedDataEntity(bill, 0, 0)));
	}

	@Test
	public void headerOrgDepartmentAndPeoplePassAndFill() {
		DynamicObject bill = bill("im_purinbill");
		bill.set("bizorg", 3L);
		bill.set("bizdept", 7L);
		bill.set("bizoperator", 601L);
		// D7 is a department of the operator's user
		assertNull(err(checkBizDept(bill, list(6L))));
		bill.set("dept", 7L);
		bill.set("operator", 601L);
		assertNull(err(checkDept(bill, list(6L))));
		bill.set("dept", 2L);
		assertNull(err(checkDept(bill, list(6L))));
		assertNull(err(checkPurDept(bill, list(7L), "bizorg", "bizdept")));
		assertNull(err(checkReqOrg(bill, load("bos_org", 3L), set(2L))));
		assertNull(err(checkStartedInvOrg(bill, Arrays.asList(started(3L), started(2L)))));
		// The map goes from inventory org 2 to the purchase orgs that may act for it; bizorg 3 is
		// in the list, so the check passes.
		assertNull(err(checkBizOrg(bill, Collections.singletonMap(2L, list(3L)))));
		DynamicObject row = row(bill);
		row.set("ownertype", "bos_org");
		row.set("owner", 2L);
		// Keyed by the bizorg value 3, the list names the row's owner org 2 as a demand org it may
		// serve; with 9 instead, the reject test fails.
		assertNull(err(checkEntryReqOrg(bill, row, Collections.singletonMap((Object) 3L, (Object) list(2L)), "bizorg", "owner")));
		bill.set("bizorg", null);
		// With no bizorg the check passes once the row's srcsystem is set. The reject test makes
		// the same call without srcsystem and gets the missing-purchase-org message.
		row.set("srcsystem", "EAS");
		assertNull(err(checkBizOrg(bill, Collections.singletonMap(2L, list(3L)))));

		// Business group 701 contains operator 601.
		Map<Long, Set<Long>> groups = Collections.singletonMap(701L, set(601L));
		// Passing also fills operatorgroup on the bill, here the group numbered G1.
		assertNull(err(checkOperator("KCZ", bill, groups)));
		assertEquals("G1", bill.getDynamicObject("operatorgroup").getString("number"));
		// With no operator the check still passes and clears operatorgroup.
		bill.set("operator", null);
		assertNull(err(checkOperator("KCZ", bill, groups)));
		assertNull(bill.getDynamicObject("operatorgroup"));
	}

	@Test
	public void headerOrgDepartmentAndPeopleReject() {
		DynamicObject bill = bill("im_purinbill");
		bill.set("bizorg", 3L);
		bill.set("bizdept", 7L);
		assertEquals("业务组织“P”下不存在业务部门“D7”。", err(checkBizDept(bill, list(6L))));
		bill.set("dept", 7L);
		assertEquals("库存组织“I”下不存在库管部门“D7”或该库管部门已被封存。", err(checkDept(bill, list(6L))));
		assertEquals("采购组织“P”下不存在采购部门“D7”或该采购部门已封存。", err(checkPurDept(bill, list(6L), "bizorg", "bizdept")));
		assertEquals("编码为“P”的需求组织不存在，请输入业务单元范围内的需求组织。", err(checkReqOrg(bill, load("bos_org", 3L), set(9L))));
		assertEquals("组织“I”未启用库存。", err(checkStartedInvOrg(bill, Arrays.asList(started(3L)))));
		assertEquals("业务单元协作设置中采购组织“P”未委托库存组织“I”，或采购组织“P”没有采购职能。",
				err(checkBizOrg(bill, Collections.singletonMap(2L, list(9L)))));
		DynamicObject row = row(bill);
		row.set("ownertype", "bos_org");
		row.set("owner", 2L);
		assertEquals("业务单元协作设置中需求组织“I”未委托采购组织“P”或需求组织“I”不是业务单元。",
				err(checkEntryReqOrg(bill, row, Collections.singletonMap((Object) 3L, (Object) list(9L)), "bizorg", "owner")));
		bill.set("bizorg", null);
		assertEquals("采购组织数据不存在或者不符合字段筛选条件。", err(checkBizOrg(bill, Collections.singletonMap(2L, list(3L)))));
		bill.set("operator", 602L);
		bill.set("operatorgroup", 701L);
		assertEquals("当前业务组“G1”下不存在业务员“OP2”，或该业务员已失效。", err(checkOperator("KCZ", bill, Collections.singletonMap(701L, set(601L)))));
		assertEquals("组织“I”不可用业务组“G1”，业务组未启用或该业务组与业务组类型不匹配。",
				err(checkOperator("KCZ", bill, Collections.singletonMap(709L, set(602L)))));
	}

	@Test
	public void partnersAndMasterDataPassAndFill() {
		DynamicObject bill = bill("im_purinbill");
		bill.set("biztype", 71L);
		bill.set("supplier", 802L);
		bill.set("biztime", at("2024-03-15T00:00:00"));
		// Supplier 802 passes the listed overload, the overload without a list, and the map from
		// org 2 to its usable suppliers.
		assertNull(err(checkSupplier(bill, Arrays.<Object>asList(802L))));
		assertNull(err(checkSupplier(bill)));
		assertNull(err(checkSupplier(bill, Collections.singletonMap(2L, set(802L)))));
		DynamicObject org = load("bos_org", 2L);
		assertNull(err(checkAvailableMasterData(org, load("bd_material", 31L), Collections.singletonMap(2L, set(31L)))));
		assertNull(err(checkOwner("bos_org", load("bos_org", 1L), org, Arrays.<Object>asList(1L))));
		assertNull(err(checkBizType(set(71L), load("bd_biztype", 71L))));

		// After switching to supplier 801, the settle-type and pay-condition checks fill ST1 and
		// PC1 onto the bill from the maps given. A second settle-type check still passes once the
		// field is filled.
		bill.set("supplier", 801L);
		Map<Object, DynamicObject> settleTypes = Collections.singletonMap(811L, load("bd_settlementtype", 811L));
		assertNull(err(checkSettleType(bill, settleTypes)));
		assertNull(err(checkPayCondition(bill, Collections.singletonMap(821L, load("bd_paycondition", 821L)))));
		assertEquals(Arrays.asList("ST1", "PC1"),
				Arrays.asList(bill.getDynamicObject("settletype").getString("number"), bill.getDynamicObject("paycondition").getString("number")));
		assertNull(err(checkSettleType(bill, settleTypes)));

		// The rate is active from 2024-01-01 and the business time is 2024-03-15, so it is in
		// range and the row's taxrate is filled with 13; compareTo ignores scale.
		sql("insert into t_bd_taxrate (fid, fnumber, ftaxrate, factivedate) values (831,'V13',13,?)", at("2024-01-01T00:00:00"));
		DynamicObject row = row(bill);
		row.set("taxrateid", 831L);
		assertNull(err(checkTaxRateId(bill, row, Collections.singletonMap(831L, load("bd_taxrate", 831L)))));
		assertEquals(0, new BigDecimal(13).compareTo(row.getBigDecimal("taxrate")));

		sql("insert into t_im_invscheme (fid, fnumber, fenable) values (81,'S81','1')");
		// Scheme 81 is enabled and lists business type 71 among its entries, so the bill's type 71
		// passes.
		sql("insert into t_im_invscheme_bitypeentry (fentryid, fid, fbiztypeid) values (1,81,72),(2,81,71)");
		assertNull(err(checkInvSchemes(load("im_invscheme", 81L), 71L)));
		// Status C with enable 1 passes; the reject test uses status B and fails.
		sql("insert into t_bd_project (fid, fnumber, fstatus, fenable) values (841,'PJ1','C','1')");
		assertNull(err(checkProject(load("bd_project", 841L))));
		sql("insert into t_bd_currency (fid, fnumber, fenable) values (851,'CNY','1')");
		assertNull(err(checkCurrency(load("bd_currency", 851L))));
	}

	@Test
	public void partnersAndMasterDataReject() {
		DynamicObject bill = bill("im_purinbill");
		bill.set("biztype", 71L);
		bill.set("supplier", 801L);
		assertEquals("供应商“S1”不可VMI。", err(checkSupplier(bill, Arrays.<Object>asList(801L))));
		bill.set("supplier", 803L);
		// Supplier 803 is unusable for org I. As receivesupplier it is also outside the allowed
		// list, which holds only 802.
		assertEquals("库存组织“I”不能使用供应商“S3”或供应商已被禁用。", err(checkSupplier(bill)));
		assertEquals("编码为“S3”的收款供应商是库存组织管控范围内的不可用的供应商。",
				err(checkEnableSupplier(bill.getDynamicObject("supplier"), "receivesupplier", Arrays.<Object>asList(802L))));
		DynamicObject org = load("bos_org", 2L);
		// Here org 2 may use only material 32, so 31 is refused.
		assertEquals("组织“I”无权使用物料“M31”。", err(checkAvailableMasterData(org, load("bd_material", 31L), Collections.singletonMap(2L, set(32L)))));
		// Owner org 3 is missing from the list, which holds only 1, so it fails where org 1
		// passed.
		assertEquals("库存组织“I”下不存在核算组织类型货主“P”，请检查该货主数据。", err(checkOwner("bos_org", load("bos_org", 3L), org, Arrays.<Object>asList(1L))));
		assertEquals("库存组织“I”中无编码为“S3”的供应商类型“供应商”，或已禁用/未审核。",
				err(checkSupplierOrCustomerOwner("bd_supplier", bill.getDynamicObject("supplier"), org, null, "供应商")));
		// Business type 71, whose number is 130, is not in the allowed set {72}.
		assertEquals("业务类型“130”与单据不匹配或禁用。", err(checkBizType(set(72L), load("bd_biztype", 71L))));
		// This time the scheme is disabled, so it fails even though it lists type 71.
		sql("insert into t_im_invscheme (fid, fnumber, fenable) values (81,'S81','0')");
		sql("insert into t_im_invscheme_bitypeentry (fentryid, fid, fbiztypeid) values (1,81,71)");
		assertEquals("库存事务“S81”与单据的业务类型不匹配或已禁用，请输入正确的库存事务。", err(checkInvSchemes(load("im_invscheme", 81L), 71L)));
		sql("insert into t_bd_invtype (fid, fnumber, fenable) values (861,'T1','0')");
		// An inventory type whose enable flag is 0 is refused as unavailable.
		assertEquals("编码为T1的库存类型不可用。", err(checkInvType(false, load("bd_invtype", 861L), null, null)));
		sql("insert into t_bd_project (fid, fnumber, fstatus, fenable) values (841,'PJ1','B','1')");
		assertEquals("项目号“PJ1”未审核或者未启用,请先审核或启用。", err(checkProject(load("bd_project", 841L))));

		bill.set("settletype", 811L);
		// An empty map leaves settle type 811 unresolved.
		assertEquals("（供应商或导入的）结算方式“ST1”不存在或已禁用。", err(checkSettleType(bill, new HashMap<>())));
		// A business time one day before the rate's 2024-01-01 active date fails the tax-rate
		// check.
		bill.set("biztime", at("2023-12-31T00:00:00"));
		sql("insert into t_bd_taxrate (fid, fnumber, ftaxrate, factivedate) values (831,'V13',13,?)", at("2024-01-01T00:00:00"));
		DynamicObject row = row(bill);
		row.set("taxrateid", 831L);
		assertEquals("业务日期不在税率生效日期范围内。", err(checkTaxRateId(bill, row, Collections.singletonMap(831L, load("bd_taxrate", 831L)))));
	}

	@Test
	public void entryRowsPassAndFill() {
		DynamicObject bill = bill("im_purinbill");
		DynamicObject row = row(bill);
		Map<String, Object> auxptys = ImptDataSourceHelper.getMaterialToAuxptys(set(31L));
		// Blanks around 12.3 do not fail the check, while the reject test shows that three
		// decimals do.
		row.set("auxpty", auxValue("{\"f61\":\" 12.3 \",\"f62\":\"red\"}"));
		assertNull(err(checkAuxpty(row, load("bd_materialinventoryinfo", 41L), auxptys)));

		// For material 42 both checks pass and clear the lot number, produce date and expiry date
		// instead of rejecting them.
		row.set("material", 42L);
		row.set("lotnumber", "L1");
		row.set("producedate", at("2024-03-15T00:00:00"));
		assertNull(err(checkLotNumber(row)));
		assertNull(err(checkProduceDateAndExpiryDate(row)));
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(row.get("lotnumber"), row.get("producedate"), row.get("expirydate")));
		// For material 41 the expiry date is derived: a produce date of 2024-03-15 gives
		// 2024-03-25, ten days later.
		row.set("material", 41L);
		row.set("producedate", at("2024-03-15T00:00:00"));
		assertNull(err(checkProduceDateAndExpiryDate(row)));
		assertEquals(at("2024-03-25T00:00:00").getTime(), row.getDate("expirydate").getTime());
		// Given only an expiry date of 2024-04-05, the produce date is worked back to 2024-03-26,
		// the same ten days in reverse.
		row.set("producedate", null);
		row.set("expirydate", at("2024-04-05T00:00:00"));
		assertNull(err(checkProduceDateAndExpiryDate(row)));
		assertEquals(at("2024-03-26T00:00:00").getTime(), row.getDate("producedate").getTime());
		// Material 43 puts the expiry at a month's last day, so 2024-03-15 gives 2024-03-31. The
		// reject test shows the reverse, from an expiry date, is refused.
		row.set("material", 43L);
		row.set("producedate", at("2024-03-15T00:00:00"));
		assertNull(err(checkProduceDateAndExpiryDate(row)));
		assertEquals(at("2024-03-31T00:00:00").getTime(), row.getDate("expirydate").getTime());

		// Quantity bounds are inclusive, so 0 and 9999999999999 pass. Aux quantity passes here at
		// -5 with 0.
		assertNull(err(checkQty(BigDecimal.ZERO, new BigDecimal("9999999999999"))));
		assertNull(err(checkUnQty(new BigDecimal("-5"), BigDecimal.ZERO)));
		assertNull(err(checkPrice(new BigDecimal("12.5"))));
		// A multi-unit row with convert type 1 ties material 31 to unit 2, making unit 2
		// acceptable for M31; without it the reject test refuses the same unit.
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fconverttype) values (51,31,2,'1')");
		assertNull(err(checkUnit(ImptDataSourceHelper.getFixedConvertTypeUnits(Collections.singletonMap(31L, 1L)).get(31L), 2L, "M31")));

		row.set("warehouse", 11L);
		// Warehouse 11 is in org 2's allowed set.
		assertNull(err(checkWarehouse(row, set(11L), load("bos_org", 2L), false)));
		row.set("location", 21L);
		assertNull(err(checkLocation(row, load("bd_warehouse", 11L))));
		// Against warehouse 13 the location check passes and clears the row's location.
		assertNull(err(checkLocation(row, load("bd_warehouse", 13L))));
		assertNull(row.get("location"));
	}

	@Test
	public void entryRowsReject() {
		DynamicObject row = row(bill("im_purinbill"));
		Map<String, Object> auxptys = ImptDataSourceHelper.getMaterialToAuxptys(set(31L));
		row.set("auxpty", auxValue("{\"f61\":\"12.345\",\"f62\":\"red\"}"));
		DynamicObject materialInfo = load("bd_materialinventoryinfo", 41L);
		// 12.345 fails the precision of definition Size. With the extra false argument, 101 fails
		// the maximum. A missing f62 gives the incomplete-values message.
		assertEquals("物料“M31”的辅助属性值“12.345”与辅助属性定义“Size”设置的小数精度不符，请重新输入。", err(checkAuxpty(row, materialInfo, auxptys)));
		row.set("auxpty", auxValue("{\"f61\":\"101\",\"f62\":\"red\"}"));
		assertEquals("物料“M31”的辅助属性值“101”不能大于设置的最大值，请重新输入。", err(checkAuxpty(row, materialInfo, auxptys, false)));
		row.set("auxpty", auxValue("{\"f61\":\"1\"}"));
		assertEquals("物料“M31”启用了辅助属性，请输入完整的辅助属性值。", err(checkAuxpty(row, materialInfo, auxptys)));
		// a valid decimal f61 does not end the checks: f62 is too long
		row.set("auxpty", auxValue("{\"f61\":\"5\",\"f62\":\"12345678901\"}"));
		String tooLong = "物料“M31”的辅助属性值“12345678901”字符大小超过值最大长度，请重新输入。";
		assertEquals(tooLong, err(checkAuxpty(row, materialInfo, auxptys)));
		assertEquals(tooLong, err(checkAuxpty(row, materialInfo, auxptys, false)));

		row.set("material", 41L);
		assertEquals("物料“M31”已启用批号管理，批号不允许为空。", err(checkLotNumber(row)));
		row.set("material", 43L);
		row.set("expirydate", at("2024-04-05T00:00:00"));
		assertEquals("物料“M31”保质期计算方式为“生产日期+保质期上个月的最后一天”，无法根据到期日期计算生产日期，请填写生产日期。",
				err(checkProduceDateAndExpiryDate(row)));
		row.set("material", 44L);
		row.set("producedate", at("2024-04-06T00:00:00"));
		assertEquals("生产日期不能大于到期日期。", err(checkProduceDateAndExpiryDate(row)));

		// The ranges in the messages are 0 to 9999999999999 for quantity and price, and
		// -9999999999999 to 0 for aux quantity; 10000000000000 is one past the price limit.
		assertEquals("请输入取值范围为“0≤数量≤9999999999999”的数量。", err(checkQty(new BigDecimal("-1"), BigDecimal.ZERO)));
		assertEquals("请输入取值范围为“-9999999999999≤辅助数量≤0”的辅助数量。", err(checkUnQty(BigDecimal.ZERO, BigDecimal.ONE)));
		assertEquals("请输入取值范围为“0≤价格≤9999999999999”的单价。", err(checkPrice(new BigDecimal("10000000000000"))));
		assertEquals("物料“M31”的计量单位必须与基本单位有固定换算关系。",
				err(checkUnit(ImptDataSourceHelper.getFixedConvertTypeUnits(Collections.singletonMap(31L, 1L)).get(31L), 2L, "M31")));

		DynamicObject org = load("bos_org", 2L);
		row.set("warehouse", 12L);
		// Warehouse 12 fails as not audited or not enabled. Warehouse 11 outside the allowed set
		// {13} fails, but passes when the last argument is true.
		assertEquals("仓库“W12”不可用，请检查仓库是否已审核或已启用。", err(checkWarehouse(row, set(12L), org, false)));
		row.set("warehouse", 11L);
		assertEquals("仓库“W11”不是库存组织“I”下已启用已初始化的仓库，请检查仓库设置。", err(checkWarehouse(row, set(13L), org, false)));
		assertNull(err(checkWarehouse(row, set(13L), org, true)));
		DynamicObject warehouse = load("bd_warehouse", 11L);
		// Warehouse 11 manages locations, so an empty location is refused. Location 22 does not
		// belong to it, nor to the map of 11 to {21}.
		assertEquals("仓库“W11”已开启仓位管理,请填写仓位信息。", err(checkLocation(row, warehouse)));
		row.set("location", 22L);
		assertEquals("仓位“L22”与仓库“W11”不匹配。", err(checkLocation(row, warehouse)));
		assertEquals("仓位“L22”与仓库“W11”不匹配。", err(checkLocation(row, warehouse, "location", Collections.singletonMap(11L, set(21L)))));
		// the deprecated overload works on the field it is given
		DynamicObject transRow = row(bill("im_transdirbill"));
		transRow.set("location", 21L);
		transRow.set("outlocation", 22L);
		assertEquals("仓位“L22”与仓库“W11”不匹配。", err(checkLocation(transRow, warehouse, "outlocation")));
		assertNull(err(checkLocation(transRow, load("bd_warehouse", 13L), "outlocation")));
		// Only outlocation is checked and cleared; location keeps 21, read back through
		// location_id.
		assertEquals(Arrays.asList(21L, null), Arrays.asList(transRow.get("location_id"), transRow.get("outlocation")));
	}

	@Test
	public void textLengths() {
		Map<String, String> text = new HashMap<>();
		// zh_CN at 255 characters is at the limit, and fr_FR at 300 still passes, so that locale
		// is not counted. Adding en_US at 256 makes both checks fail.
		text.put("zh_CN", chars(255));
		text.put("fr_FR", chars(300));
		assertNull(err(checkTransferCause(text)));
		assertNull(err(checkComment(text)));
		text.put("en_US", chars(256));
		assertEquals("移动原因内容不能超过255个字符。", err(checkTransferCause(text)));
		assertEquals("备注内容不能超过255个字符。", err(checkComment(text)));
	}
}
