/*
 * Fixed biztype ids for inventory adjustment bills, compared with a bill's business type to tell
 * material, lot, status, serial number, unit, other and inspection adjustments apart. They are
 * boxed Long values, so comparisons need equals rather than ==.
 */
package kd.scmc.im.consts;

/**
 * 库存调整单常量
 */
public class AdjustBillConst {

	private AdjustBillConst() {
	}

	/** 业务类型：物料调整 */
	public static final Long BIZTYPE_MATERIALADJUST = 1L;
	/** 业务类型：批号调整（中途启用批号生成的调整单即用此类型） */
	public static final Long BIZTYPE_LOTADJUST = 688869896687512576L;
	/** 业务类型：状态调整 */
	public static final Long BIZTYPE_STATUSADJUST = 3L;
	/** 业务类型：SN调整 */
	public static final Long BIZTYPE_SNADJUST = 4L;
	/** 业务类型：单位调整 */
	public static final Long BIZTYPE_UNITADJUST = 5L;
	/** 业务类型：其他调整 */
	public static final Long BIZTYPE_OTHERADJUST = 6L;
	/** 业务类型：检验调整 */
	public static final Long BIZTYPE_INSPECTADJUST = 7L;
}
