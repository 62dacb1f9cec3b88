package kd.scmc.im.business.productvalue.enums;

/**
 * 指标计算类型
 */
public enum MetricTypeEnum {

	/* 年 */
	METRIC_TYPE_YEAR,
	
	/* 月 */
	METRIC_TYPE_MONTH;
	
}
