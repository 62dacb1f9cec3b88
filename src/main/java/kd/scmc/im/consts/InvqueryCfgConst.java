/*
 * Quantity field lists for inventory queries; Arrays.asList gives fixed-size lists, so adding or
 * removing throws, although elements can still be replaced.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存查询配置（im_invqueryconf）常量
 */
public class InvqueryCfgConst {

	private InvqueryCfgConst() {
	}

	/** 出库规则可返回的数量字段：可出库数量 */
	public static final List<String> OUTRULEQTYFIELDS = Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd");

	/** 库存的全部数量字段 */
	public static final List<String> ALLQTYFIELDS = Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd", "qty", "baseqty",
			"qty2nd");
}
