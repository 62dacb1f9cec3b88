/*
 * Computes, per forgid and overall, the percentage of bills with fbillstatus 'C' in the range
 * whose datediff(dd, fbiztime, fcreatetime) is positive, out of all status 'C' bills in the same
 * range. innerCalculate gets the numerator from getSupCountSql and the denominator from
 * getTotalCountSql. It converts both maps with getCompanyValueMap using the same arguments and
 * divides for each key of the converted denominator map. The per-key rates and the pooled rate go
 * to convertResult as plain strings.
 */
package kd.scmc.im.business.productvalue.caculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.scmc.im.business.productvalue.enums.MetricTypeEnum;
import kd.scmc.im.business.productvalue.pojo.DateRange;
import kd.scmc.im.utils.DBUtils;

/**
 * @Description: 入库单补货（频率）
 **/
public class PurInSupplementRateCalculator extends AbstractProductValueMetricsCalculator {
    public PurInSupplementRateCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        //补货入库单数量（分子）
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);
        // The numerator query uses the same range as the denominator plus the date-difference
        // filter, so before conversion a forgid's numerator never exceeds its denominator.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getSupCountSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // 入库单总数量（分母）
        Map<Long, BigDecimal> toTalCountMap = new HashMap<>(16);
        // The denominator counts every status 'C' bill per forgid in the half-open fbookdate
        // range.
        DataSet totalDataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getTotalCountSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : totalDataSet) {
                toTalCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (totalDataSet != null) {
                totalDataSet.close();
            }
        }

        supplementCountMap = getCompanyValueMap(supplementCountMap,"10","05","fromorg");
        toTalCountMap = getCompanyValueMap(toTalCountMap,"10","05","fromorg");

        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTransCount = BigDecimal.ZERO;

        Map<Long,String> resultMap = new HashMap<>(16);
        // Only keys of the denominator map are reported. A numerator key with no denominator entry
        // is dropped.
        for (Map.Entry<Long,BigDecimal> totalCountEntry : toTalCountMap.entrySet()) {
            Long orgId = totalCountEntry.getKey();
            BigDecimal total = totalCountEntry.getValue();
            // A key without matching bills counts as a zero numerator.
            BigDecimal trans = supplementCountMap.getOrDefault(orgId,BigDecimal.ZERO);
            BigDecimal rate = BigDecimal.ZERO;
            // Only keys with a positive total add to the sums, so a zero-total key affects neither
            // the overall numerator nor the overall denominator.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                sumCount = sumCount.add(total);
                sumTransCount = sumTransCount.add(trans);
                // Example: 2 matching bills out of 5 gives 200 / 5 = 40.00, rounded HALF_UP to two
                // decimals.
                rate = trans.multiply(HUNDRED).divide(total,2, RoundingMode.HALF_UP);
            }
            resultMap.put(orgId, rate.toPlainString());
        }

        BigDecimal sumRate = BigDecimal.ZERO;
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            // The overall rate is pooled: (2 of 5) and (1 of 5) give 300 / 10 = 30.00. It stays
            // "0" when no key had a positive total.
            sumRate = sumTransCount.multiply(HUNDRED).divide(sumCount,2, RoundingMode.HALF_UP);
        }



        return this.convertResult(resultMap,sumRate.toPlainString());
    }

    private String getSupCountSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid ,count(1) fcount\n");
        sb.append("from t_im_purinbill \n");
        sb.append("where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n");
        sb.append("and fbookdate >= ? and fbookdate < ?  \n");
        sb.append("group by forgid");
        return sb.toString();
    }

    private String getTotalCountSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid ,count(1) fcount\n");
        sb.append("from t_im_purinbill \n");
        sb.append("where fbillstatus ='C' \n");
        sb.append("and fbookdate >= ? and fbookdate < ?  \n");
        sb.append("group by forgid");
        return sb.toString();
    }
}
