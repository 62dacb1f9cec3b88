/*
 * Lists the bills that update inventory balances, and a static block uses that list to build the
 * bill-type codes of the manufacturing bills and the header table name of each bill. Both maps
 * keep the order of the list and are exposed read-only.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 库存余额相关单据常量
 */
public class InvBalanceConst {

	private InvBalanceConst() {
	}

	/** 更新库存余额的单据 */
	private static final List<String> BAL_BILLS = Collections.unmodifiableList(Arrays.asList("im_purinbill",
			"im_saloutbill", "im_otherinbill", "im_otheroutbill", "im_productinbill", "im_materialreqoutbill",
			"im_purreceivebill", "im_transdirbill", "im_transoutbill", "im_transinbill", "im_locationtransfer",
			"im_assembbill", "im_disassemblebill", "im_adjustbill", "im_ospurinbill", "im_osmaterialreqoutbill",
			"im_mdc_omcmplinbill", "im_mdc_ominbill", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill",
			"im_mdc_mftmanuinbill", "im_mdc_mftreturnbill"));

	/** 共用实体的制造单据：单据标识与单据类型编码 */
	private static final Map<String, String> MDC_BILL_TYPES = new LinkedHashMap<>();

	/** 单据标识与单据表名 */
	private static final Map<String, String> BILL_TABLES = new LinkedHashMap<>();

	static {
		for (String bill : BAL_BILLS) {
			// Only bills with the im_mdc_ prefix get a type code; for example, im_mdc_ominbill
			// becomes IM_MDC_OMINBILL_BT.
			if (bill.startsWith("im_mdc_")) {
				MDC_BILL_TYPES.put(bill, bill.toUpperCase() + "_BT");
			}
			// A table name defaults to t_ plus the bill id, so im_purinbill maps to
			// t_im_purinbill.
			BILL_TABLES.put(bill, "t_" + bill);
		}
		// Must run after the loop, because it overwrites the default name for the receiving bill,
		// whose table is named differently.
		BILL_TABLES.put("im_purreceivebill", "t_im_purrecbill");
	}

	/**
	 * @return 更新库存余额的单据标识
	 */
	public static List<String> getBalBillList() {
		return BAL_BILLS;
	}

	/**
	 * @return 单据标识与单据类型编码（制造单据）
	 */
	public static Map<String, String> getMdcBillTypeMap() {
		return Collections.unmodifiableMap(MDC_BILL_TYPES);
	}

	/**
	 * @return 单据标识与单据表头表名
	 */
	public static Map<String, String> getIMBillTableMap() {
		return Collections.unmodifiableMap(BILL_TABLES);
	}

	/**
	 * 关账时把组织仓库的余额截止日期推到关账日期，参数依次为：关账日期、组织、仓库、关账日期
	 */
	public static String getUpdateBalDateSql() {
		// The last condition only fills an empty FENDDATE or moves it forward; a later end date
		// that already exists is left as it is.
		return "UPDATE T_IM_INVBALANCE SET FENDDATE = ? WHERE FORGID = ? AND FWAREHOUSEID = ? AND (FENDDATE IS NULL OR FENDDATE < ?)";
	}
}
