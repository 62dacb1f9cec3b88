/*
 * Runs the deprecated ImptValidateHelper checks with at least one passing and one rejecting case
 * each, on data seeded by ImptTestBase. err reduces a GeneralValResultInfo to null or its message,
 * so every assertion compares only the text. auxCheck takes the aux property maps straight from
 * ImptDataSourceHelper, so checkAuxpty is tested on the data source's own output.
 */
package kd.scmc.im.business.helper.impt;

import static kd.scmc.im.business.helper.impt.ImptValidateHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.ImptTestBase;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

@SuppressWarnings({ "deprecation", "unchecked" })
public class ImptValidateHelperTest extends ImptTestBase {

	/** The message of a failed check, null when it passed. */
	private static String err(GeneralValResultInfo result) {
		// getIsVaild is called as spelled; a valid result yields null whatever message it carries.
		return result.getIsVaild() ? null : result.getValResult();
	}

	/** checkAuxpty of the row against the material's setups as the data source gives them: success flag and message. */
	private static List<Object> auxCheck(DynamicObject row) {
		// The maps always cover material 31, whatever material the row names.
		Map<String, Object> info = ImptDataSourceHelper.getMaterialToAuxptys(set(31L));
		// The result map is read by its isSuccess and errMsg keys.
		Map<String, Object> result = checkAuxpty(row, info, (Map<Long, Integer>) info.get("materialToAuxptySize"),
				(Map<Long, List<Map<String, Object>>>) info.get("materialToAuxSetup"));
		return Arrays.asList(result.get("isSuccess"), result.get("errMsg"));
	}

	@Test
	public void deprecatedChecksPass() {
		DynamicObject bill = bill("im_purinbill");
		bill.set("dept", 6L);
		DynamicObject org = load("bos_org", 2L);
		assertNull(err(checkBizDept(bill, null)));
		assertNull(err(checkDept(bill, Arrays.asList(6L))));
		assertNull(err(checkCustomer(bill, set())));
		assertNull(err(checkReqOrg(bill, load("bos_org", 3L), set(3L))));
		assertNull(err(checkBizType(set(71L), null)));
		assertNull(err(checkOwner(bill, "bos_org", load("bos_org", 1L), null, org, null, "im_purinbill")));
		assertNull(err(checkOwner(bill, "bos_org", load("bos_org", 2L), null, org, null, "im_saloutbill")));
		// The upper bound is inclusive: thirteen nines pass here, and 10000000000000 fails in the
		// rejecting test, both for price and for the second quantity.
		assertNull(err(checkPrice(new BigDecimal("9999999999999"))));
		assertNull(err(checkQty(new BigDecimal("2000000000000"), new BigDecimal("9999999999999"))));
		// 255 characters pass; the rejecting test shows 256 failing in the comment check.
		assertNull(err(checkTransferCause(Collections.singletonMap("zh_CN", chars(255)))));

		DynamicObject row = row(bill);
		row.set("material", 41L);
		// Both enabled properties are given, and 12.3 is a number inside 61's range of 0 to 100.5.
		row.set("auxpty", auxValue("{\"f61\":\"12.3\",\"f62\":\"red\"}"));
		assertEquals(Arrays.asList(true, null), auxCheck(row));
		// Warehouse 13 lacks location management, but the row has no location yet, so the check
		// passes.
		row.set("warehouse", 13L);
		assertNull(err(checkLocation(row, row.getDynamicObject("warehouse"), "location")));
		row.set("location", 21L);
		// This overload takes the warehouse-to-locations map, and location 21 is in warehouse 11's
		// set.
		assertNull(err(checkLocation(row, load("bd_warehouse", 11L), "location", Collections.singletonMap(11L, set(21L)))));
	}

	@Test
	public void deprecatedChecksReject() {
		DynamicObject bill = bill("im_purinbill");
		// A missing org is reported before any department lookup.
		bill.set("org", null);
		assertEquals("请录入库存组织。", err(checkBizDept(bill, null)));
		bill.set("org", 2L);
		bill.set("bizdept", 7L);
		assertEquals("库存组织“I”下不存在库管部门“D7”或该库管部门已被封存。", err(checkBizDept(bill, Arrays.asList(6L))));
		sql("insert into t_bd_customer (fid, fnumber) values (901,'K1')");
		bill.set("customer", 901L);
		assertEquals("库存组织“I”下不存在客户“K1”。", err(checkCustomer(bill, set(902L))));
		DynamicObject org = load("bos_org", 2L);
		// Owner org 3 is rejected for both bill forms, and for sales-out an account-owner list
		// holding 1 does not change that.
		assertEquals("库存组织“I”下不存在核算组织类型货主“P”，请检查该货主数据。",
				err(checkOwner(bill, "bos_org", load("bos_org", 3L), null, org, null, "im_purinbill")));
		assertEquals("库存组织“I”下不存在核算组织类型货主“P”，请检查该货主数据。",
				err(checkOwner(bill, "bos_org", load("bos_org", 3L), null, org, Arrays.<Object>asList(1L), "im_saloutbill")));
		assertEquals("库存事务不能为空。", err(checkInvschemes(null, null)));
		sql("insert into t_bd_invstatus (fid, fnumber, fenable) values (871,'ST','0')");
		assertEquals("编码为ST的库存状态不可用。", err(checkInvStatus(load("bd_invstatus", 871L))));
		assertEquals("请输入取值范围为“0≤价格≤9999999999999”的单价。", err(checkPrice(new BigDecimal("10000000000000"))));
		assertEquals("请输入取值范围为“0≤辅助数量≤9999999999999”的辅助数量。", err(checkQty(BigDecimal.ONE, new BigDecimal("10000000000000"))));
		assertEquals("物料“M31”的计量单位必须与基本单位有固定换算关系。", err(checkUnit(set(), 1L, "M31")));
		assertEquals("备注内容不能超过255个字符。", err(checkComment(Collections.singletonMap("zh_TW", chars(256)))));

		DynamicObject row = row(bill);
		row.set("material", 41L);
		row.set("auxpty", auxValue("{\"f61\":\"abc\",\"f62\":\"red\"}"));
		// f61 is a decimal property, so "abc" fails the number check even though f62 is given.
		assertEquals(Arrays.asList(false, "物料“M31”的辅助属性值“abc”不是数字类型，请重新输入。"), auxCheck(row));
		row.set("auxpty", auxValue("{\"f61\":\"1\"}"));
		// Leaving out f62 gives fewer values than the two enabled properties, so the row is
		// incomplete.
		assertEquals(Arrays.asList(false, "物料“M31”启用了辅助属性，请输入完整的辅助属性值。"), auxCheck(row));
		row.set("location", 22L);
		// Without the map the check looks up the warehouse itself: 13 has no location management,
		// and 22 is not a location of 11.
		assertEquals("仓库“W13”未启用仓位管理,请检查后重新导入。", err(checkLocation(row, load("bd_warehouse", 13L), "location")));
		assertEquals("仓位“L22”与仓库“W11”不匹配。", err(checkLocation(row, load("bd_warehouse", 11L), "location")));
	}
}
