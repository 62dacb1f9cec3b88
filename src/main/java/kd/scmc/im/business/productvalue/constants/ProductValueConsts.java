/*
 * Holds the metric numbers as string constants, each value being its constant name in lower case.
 * Most come in monthly (_m) and yearly (_y) pairs for sale-issue and purchase-inventory documents.
 * The same strings are repeated as literals in the METRIC_NUMBERS array of ProductValueCalTask, so
 * adding or renaming a metric here does not change what that task computes unless the array is
 * edited as well.
 */
package kd.scmc.im.business.productvalue.constants;

/**
 * 报表号
 */
public class ProductValueConsts {
	/**
	 * 报表号
	 */
	public static final String DOCS_CR_SALEISSUE_M = "docs_cr_saleissue_m";
	public static final String DOCS_CR_SALEISSUE_Y = "docs_cr_saleissue_y";
	public static final String DOCS_CR_PURINV_M = "docs_cr_purinv_m";
	public static final String DOCS_CR_PURINV_Y = "docs_cr_purinv_y";
	
	/**
	 * The timeliness group has three variants per document kind (sq, suptime and the plain one),
	 * each in monthly and yearly form, giving twelve constants.
	 */
	public static final String DOCS_TIMELINESS_SQ_SALEISSUE_M = "docs_timeliness_sq_saleissue_m";
	public static final String DOCS_TIMELINESS_SQ_SALEISSUE_Y = "docs_timeliness_sq_saleissue_y";
	public static final String DOCS_TIMELINESS_SUPTIME_SALEISSUE_M = "docs_timeliness_suptime_saleissue_m";
	public static final String DOCS_TIMELINESS_SUPTIME_SALEISSUE_Y = "docs_timeliness_suptime_saleissue_y";
	public static final String DOCS_TIMELINESS_SALEISSUE_M = "docs_timeliness_saleissue_m";
	public static final String DOCS_TIMELINESS_SALEISSUE_Y = "docs_timeliness_saleissue_y";
	public static final String DOCS_TIMELINESS_SQ_PURINV_M = "docs_timeliness_sq_purinv_m";
	public static final String DOCS_TIMELINESS_SQ_PURINV_Y = "docs_timeliness_sq_purinv_y";
	public static final String DOCS_TIMELINESS_SUPTIME_PURINV_M = "docs_timeliness_suptime_purinv_m";
	public static final String DOCS_TIMELINESS_SUPTIME_PURINV_Y = "docs_timeliness_suptime_purinv_y";
	public static final String DOCS_TIMELINESS_PURINV_M = "docs_timeliness_purinv_m";
	public static final String DOCS_TIMELINESS_PURINV_Y = "docs_timeliness_purinv_y";
	
	public static final String DOCS_ADD_SALEISSUE_M = "docs_add_saleissue_m";
	public static final String DOCS_ADD_SALEISSUE_Y = "docs_add_saleissue_y";
	public static final String DOCS_ADD_PURINV_M = "docs_add_purinv_m";
	public static final String DOCS_ADD_PURINV_Y = "docs_add_purinv_y";
		
	/**
	 * Approval timeliness has only the sale-issue and purchase-inventory pairs, with none of the
	 * sq or suptime variants.
	 */
	public static final String APPROVAL_TIMELINESS_SALEISSUE_M = "approval_timeliness_saleissue_m";
	public static final String APPROVAL_TIMELINESS_SALEISSUE_Y = "approval_timeliness_saleissue_y";
	public static final String APPROVAL_TIMELINESS_PURINV_M = "approval_timeliness_purinv_m";
	public static final String APPROVAL_TIMELINESS_PURINV_Y = "approval_timeliness_purinv_y";
	
	/**
	 * Inventory accuracy is the only metric with a yearly number and no monthly one.
	 */
	public static final String IM_INVENTORYACCURACY_Y = "im_inventoryaccuracy_y";

	
	
	
}
