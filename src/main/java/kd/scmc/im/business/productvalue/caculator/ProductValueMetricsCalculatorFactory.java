/*
 * Maps a metric code to the calculator that computes it and fixes the metric type from the code.
 * The code and period are passed through unchanged. Codes ending in _m get the monthly type and
 * codes ending in _y the yearly type. An unrecognized code returns null, so callers must check the
 * result before calling calculate.
 */
package kd.scmc.im.business.productvalue.caculator;

import kd.scmc.im.business.productvalue.enums.MetricTypeEnum;

public class ProductValueMetricsCalculatorFactory {
    /**
     * Private constructor; only the static method is meant to be used.
     */
    private ProductValueMetricsCalculatorFactory() {}
    /**
     * The period must already match the chosen type, yyyy-MM for monthly codes and yyyy for yearly
     * ones, because the calculator parses it only when calculate runs. A null metricNumber throws
     * NullPointerException from the string switch.
     */
    public static IProductValueMetricsCalculator getCalculator(String metricNumber, String period){
        switch (metricNumber){
            //销售出库及退货转化率
            case "docs_cr_saleissue_m":
                // Each pair of cases shares one calculator class and differs only in the metric
                // type, which decides whether the date range covers a month or a year.
                return new SalOutBillTransferRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_cr_saleissue_y":
                return new SalOutBillTransferRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库单转化率
            case "docs_cr_purinv_m":
                // The same code string becomes the indicator number on every result the calculator
                // pushes.
                return new PurInBillTransferRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_cr_purinv_y":
                return new PurInBillTransferRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //销售出库及退货补单数
            case "docs_timeliness_sq_saleissue_m":
                return new SalOutSupplementCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_sq_saleissue_y":
                return new SalOutSupplementCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //销售出库及退货平均补单时长
            case "docs_timeliness_suptime_saleissue_m":
                return new SalOutSupplementTimeCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_suptime_saleissue_y":
                return new SalOutSupplementTimeCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //销售出库及退货补单率
            case "docs_timeliness_saleissue_m":
                return new SalOutSupplementRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_saleissue_y":
                return new SalOutSupplementRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库补单数
            case "docs_timeliness_sq_purinv_m":
                return new PurInSupplementCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_sq_purinv_y":
                return new PurInSupplementCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库平均补单时长
            case "docs_timeliness_suptime_purinv_m":
                return new PurInSupplementTimeCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_suptime_purinv_y":
                return new PurInSupplementTimeCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库补单率
            case "docs_timeliness_purinv_m":
                return new PurInSupplementRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_timeliness_purinv_y":
                return new PurInSupplementRateCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //销售出库及退货新增单据数
            case "docs_add_saleissue_m":
                return new SalOutBillAddCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_add_saleissue_y":
                return new SalOutBillAddCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库新增单据数
            case "docs_add_purinv_m":
                return new PurInBillAddCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "docs_add_purinv_y":
                return new PurInBillAddCountCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //销售出库及退货审批用时
            case "approval_timeliness_saleissue_m":
                // Audit time metrics follow the same monthly and yearly split as the document
                // metrics above.
                return new SalOutAuditTimeCostCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "approval_timeliness_saleissue_y":
                return new SalOutAuditTimeCostCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //采购入库审批用时
            case "approval_timeliness_purinv_m":
                return new PurInAuditTimeCostCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_MONTH);
            case "approval_timeliness_purinv_y":
                return new PurInAuditTimeCostCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            //库存准确性
            case "im_inventoryaccuracy_y":
                // Inventory accuracy has only a yearly code, so a monthly request for it reaches
                // default.
                return new InvCountingAccuracyCalculator(metricNumber, period, MetricTypeEnum.METRIC_TYPE_YEAR);

            // Unknown codes, including a monthly accuracy code, return null instead of throwing.
            default: return null;
            
        }
    }


}
