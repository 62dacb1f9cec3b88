/*
 * Builds the comma-separated field list for loading inventory schemes, including bizdirection
 * reached through transceivertype.
 */
package kd.scmc.im.consts;

/**
 * 库存事务（im_invscheme）常量
 */
public class InvSchemeConst {

	private InvSchemeConst() {
	}

	/**
	 * 库存事务的全部查询字段
	 */
	public static String getAllSelector() {
		return "id,number,name,billform,enable,isinupdate,isoutupdate,isnotupdate,transceivertype,transceivertype.bizdirection";
	}
}
