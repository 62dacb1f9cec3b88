/*
 * Primary keys of preset inventory schemes for consignment sales and direct-shipment purchase and
 * sales, boxed as Long, so comparisons must use equals.
 */
package kd.scmc.im.consts;

/**
 * 预置库存事务（im_invscheme）的主键
 */
public class InvschemeConsts {

	private InvschemeConsts() {
	}

	/** 委托代销出库 */
	public static final Long INVSCHEM_ENTRUST_SALEOUT = 1010L;

	/** 委托代销退回 */
	public static final Long INVSCHEM_ENTRUST_SALEOUT_BACK = 1011L;

	/** 直运采购入库 */
	public static final Long INVSCHEM_DIRECTTRAN_PUR_IN = 1020L;

	/** 直运销售出库 */
	public static final Long INVSCHEM_DIRECTTRAN_SALE_OUT = 1021L;
}
