/*
 * Computes an average audit time for purchase inbound bills with fbillstatus 'C' booked inside a
 * date range, per forgid and over all of them. innerCalculate runs the grouped query from
 * getCostSql, which gives a count and a summed time for each forgid. Both maps go through
 * getCompanyValueMap with the same arguments, and the time for each key of the converted count map
 * is then divided by its count and by SECOND_OF_HOUR. The per-key averages and the pooled average
 * go to convertResult as plain strings.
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
 * @Description: 平均审核时间成本
 **/
public class PurInAuditTimeCostCalculator extends AbstractProductValueMetricsCalculator {
    public PurInAuditTimeCostCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    /**
     * Two maps are filled from one result set, so before conversion every forgid has both a count
     * and a time.
     */
    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long,BigDecimal> countMap = new HashMap<>(16);
        Map<Long,BigDecimal> timeMap = new HashMap<>(16);
        // Start and end bind a half-open range on fbookdate, so a bill booked exactly at the end
        // instant is left out. The finally block closes the data set even if reading a row throws.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getCostSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                // The query groups by forgid, so each key arrives once and put never overwrites.
                countMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
                timeMap.put(row.getLong("forgid"), row.getBigDecimal("ftime"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        countMap = getCompanyValueMap(countMap,"10","05","fromorg");
        timeMap = getCompanyValueMap(timeMap,"10","05","fromorg");

        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTime = BigDecimal.ZERO;

        Map<Long,String> resultMap = new HashMap<>(16);
        for (Map.Entry<Long,BigDecimal> countEntry : countMap.entrySet()) {
            Long orgId = countEntry.getKey();
            BigDecimal count = countEntry.getValue();
            // A key missing from the converted time map counts as zero time.
            BigDecimal time = timeMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal avgAuditTime = BigDecimal.ZERO;
            // A key with a count of zero or less reports "0" and adds nothing to either total,
            // which also keeps the division below from dividing by zero.
            if (count.compareTo(BigDecimal.ZERO) <= 0) {
                resultMap.put(orgId, avgAuditTime.toPlainString());
                continue;
            }
            sumCount = sumCount.add(count);
            sumTime = sumTime.add(time);
            // Example: ftime 7200 over fcount 2 gives 3600 at scale 10, and the SECOND_OF_HOUR
            // division is then rounded HALF_UP to two decimals. Keeping scale 10 in the first step
            // stops the first rounding from skewing the second.
            avgAuditTime = time.divide(count, 10, RoundingMode.HALF_UP)
                    .divide(SECOND_OF_HOUR, 2, RoundingMode.HALF_UP);
            resultMap.put(orgId, avgAuditTime.toPlainString());
        }

        // The overall value is summed time over summed count, so it is weighted by bill count. For
        // example, (7200, 2) and (3600, 1) give 10800 / 3 = 3600 before the SECOND_OF_HOUR step.
        // It stays 0 when no key had a positive count.
        BigDecimal sumAvgAuditTime = BigDecimal.ZERO;
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            sumAvgAuditTime = sumTime.divide(sumCount, 10, RoundingMode.HALF_UP)
                    .divide(SECOND_OF_HOUR, 2, RoundingMode.HALF_UP);
        }

        return this.convertResult(resultMap,sumAvgAuditTime.toPlainString());
    }


    private String getCostSql(){
        StringBuilder sb = new StringBuilder();
        // Each forgid row carries count(1) as fcount and the sum of datediff(fcreatetime,
        // fauditdate) as ftime.
        sb.append("select forgid ,count(1) fcount, sum(datediff(fcreatetime, fauditdate)) ftime \n");
        sb.append("from t_im_purinbill \n");
        sb.append("where fbillstatus = 'C'\n");
        sb.append("and fbookdate >= ? and fbookdate< ?\n");
        sb.append("group by forgid ");
        return sb.toString();
    }
}
