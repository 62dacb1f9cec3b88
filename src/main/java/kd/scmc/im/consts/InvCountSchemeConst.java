/*
 * Returns a new ordered set on each call, so a caller can change it without affecting others, and
 * iteration follows the listed order from org to qtyunit2nd.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 盘点方案常量
 */
public class InvCountSchemeConst {

	private InvCountSchemeConst() {
	}

	/**
	 * 余额模型的维度与数量字段（盘点表分录的字段名）
	 */
	public static Set<String> getDymaccModelDimension() {
		return new LinkedHashSet<>(Arrays.asList("org", "warehouse", "location", "material", "auxpty", "lotnumber",
				"ownertype", "owner", "keepertype", "keeper", "unit", "baseunit", "unit2nd", "qty", "baseqty",
				"qtyunit2nd"));
	}
}
