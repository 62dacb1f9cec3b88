/*
 * Computes, per company and overall, an average audit time cost for sale-out bills with status 'C'
 * booked in the date range. One grouped query returns a bill count and a summed datediff of
 * fcreatetime and fauditdate for each forgid. Both maps are re-keyed through getCompanyValueMap,
 * and each company's summed time is divided by its count and then by SECOND_OF_HOUR. convertResult
 * then combines the per-company averages with the overall average.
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
 * 出库单平均审核耗时
 */
public class SalOutAuditTimeCostCalculator extends AbstractProductValueMetricsCalculator {

    public SalOutAuditTimeCostCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> countMap = new HashMap<>(16);
        Map<Long, BigDecimal> timeMap = new HashMap<>(16);
        // 出库单数量及审核耗时
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getCostSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            // The query groups by forgid, so each org arrives once and put never overwrites; the
            // two bound parameters are the range start and end used by the SQL's >= and < bounds.
            for (Row row : dataSet) {
                countMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
                timeMap.put(row.getLong("forgid"), row.getBigDecimal("ftime"));
            }
        }
        // 转换主体归集
        countMap = getCompanyValueMap(countMap, "10", "05", "fromorg");
        // Called with the same arguments as the count map, so company ids match in the loop below;
        // a company missing from timeMap falls back to zero.
        timeMap = getCompanyValueMap(timeMap, "10", "05", "fromorg");
        // 遍历计算每个公司的耗时
        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTime = BigDecimal.ZERO;
        Map<Long, String> resultMap = new HashMap<>(16);
        // A company with a non-positive count keeps avgTime at zero and stays out of both totals,
        // so the overall figure is weighted by bill count rather than being a mean of company
        // averages.
        for (Map.Entry<Long, BigDecimal> countEntry : countMap.entrySet()) {
            Long orgId = countEntry.getKey();
            BigDecimal count = countEntry.getValue();
            BigDecimal time = timeMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal avgTime = BigDecimal.ZERO;
            if (count.compareTo(BigDecimal.ZERO) > 0) {
                sumCount = sumCount.add(count);
                sumTime = sumTime.add(time);
                // Dividing at scale 10 before the hour division keeps precision, e.g. time 7200
                // over count 4 gives 1800.0000000000, which is then divided by SECOND_OF_HOUR and
                // rounded half-up to 2 places.
                avgTime = time.divide(count, 10, RoundingMode.HALF_UP)
                        // 小时为单位
                        .divide(SECOND_OF_HOUR, 2, RoundingMode.HALF_UP);
            }
            // 平均耗时
            resultMap.put(orgId, avgTime.toPlainString());
        }
        // 汇总、平均耗时
        BigDecimal sumAvgTime = BigDecimal.ZERO;
        // Stays zero when no company had a positive count, which also covers an empty query
        // result.
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            sumAvgTime = sumTime.divide(sumCount, 10, RoundingMode.HALF_UP)
                    // 小时为单位
                    .divide(SECOND_OF_HOUR, 2, RoundingMode.HALF_UP);
        }
        // 结果转换
        return convertResult(resultMap, sumAvgTime.toPlainString());
    }

    private String getCostSql() {
        // One row per forgid holding the number of qualifying bills and the sum of their datediff
        // values; that sum is later divided by the count to give the average.
        String selectSql = "select forgid ,count(1) fcount, sum(datediff(fcreatetime, fauditdate)) ftime \n";
        String fromSql = "from t_im_saloutbill \n";
        String whereSql = "where fbillstatus = 'C'\n";
        whereSql += "and fbookdate >= ? and fbookdate < ?\n";
        String orderSql = "group by forgid ";
        return selectSql + fromSql + whereSql + orderSql;
    }

}
