/*
 * Computes, per company and overall, an average supplement time for status 'C' sale-out bills in
 * the date range that have a positive day difference between fbiztime and fcreatetime. One grouped
 * query gives, for each forgid, the summed time past the first day and the number of such bills.
 * Both maps are re-keyed with getCompanyValueMap. Each company's sum is divided by its count and
 * then by SECOND_OF_DAY, and convertResult combines the per-company averages with the pooled
 * average.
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
 * 出库单平均补录耗时
 */
public class SalOutSupplementTimeCalculator extends AbstractProductValueMetricsCalculator {


    public SalOutSupplementTimeCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);
        // Both maps are filled from the same row, one per forgid, so every org with a time also
        // has a count.
        Map<Long, BigDecimal> supplementTimeMap = new HashMap<>(16);
        // 补录时间
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getQuerySql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                supplementTimeMap.put(row.getLong("forgid"), row.getBigDecimal("ftime"));
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // 转换主体归集
        supplementTimeMap = getCompanyValueMap(supplementTimeMap, "10", "05", "fromorg");
        // Same arguments as the time map, so company ids match for the lookup in the loop.
        supplementCountMap = getCompanyValueMap(supplementCountMap, "10", "05", "fromorg");
        // 遍历计算每个公司的耗时
        BigDecimal sumTime = BigDecimal.ZERO;
        BigDecimal sumCount = BigDecimal.ZERO;
        Map<Long, String> resultMap = new HashMap<>(supplementTimeMap.size());
        for (Map.Entry<Long, BigDecimal> supplementTimeEntry : supplementTimeMap.entrySet()) {
            Long orgId = supplementTimeEntry.getKey();
            BigDecimal time = supplementTimeEntry.getValue();
            // getOrDefault covers a company missing from the count map; a zero count keeps avgTime
            // at zero and keeps that company out of both totals.
            BigDecimal count = supplementCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal avgTime = BigDecimal.ZERO;
            if (count.compareTo(BigDecimal.ZERO) > 0) {
                sumTime = sumTime.add(time);
                sumCount = sumCount.add(count);
                // Summed time over count at scale 10, then divided by SECOND_OF_DAY and rounded to
                // 2 places, e.g. ftime 90000 over 3 bills gives 30000.0000000000 before the day
                // division.
                avgTime = time.divide(count, 10, RoundingMode.HALF_UP)
                        // 以天为单位
                        .divide(SECOND_OF_DAY, 2, RoundingMode.HALF_UP);
            }
            resultMap.put(orgId, avgTime.toPlainString());
        }
        BigDecimal sumAvgTime = BigDecimal.ZERO;
        // Pooled totals weight each company by its bill count, so a company with many late bills
        // counts for more than one with few.
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            sumAvgTime = sumTime.divide(sumCount, 10, RoundingMode.HALF_UP)
                    // 以天为单位
                    .divide(SECOND_OF_DAY, 2, RoundingMode.HALF_UP);
        }
        return convertResult(resultMap, sumAvgTime.toPlainString());
    }

    private String getQuerySql() {
        // Only time past the first day is counted per bill before summing, 0 for a bill made within
        // a day. The where clause keeps only bills with a positive day difference.
        String selectSql = "select forgid ,sum(case when datediff(fbiztime, fcreatetime) > 86400 then datediff(fbiztime, fcreatetime) - 86400 else 0 end) ftime, count(1) fcount\n";
        String fromSql = "from t_im_saloutbill \n";
        // This day-unit condition decides which bills reach both the sum and fcount, and it
        // matches the filter of the supplement count and supplement rate calculators.
        String whereSql = "where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n";
        whereSql += "and fbookdate >= ? and fbookdate < ?  \n";
        String groupSql = "group by forgid";
        return selectSql + fromSql + whereSql + groupSql;
    }
}
