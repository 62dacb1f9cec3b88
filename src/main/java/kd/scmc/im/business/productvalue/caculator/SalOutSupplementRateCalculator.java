/*
 * Computes, per company and overall, the percentage of status 'C' sale-out bills in the date range
 * that have a positive day difference between fbiztime and fcreatetime. Two grouped queries give
 * that narrower count and the total count for each forgid. Both maps are re-keyed through
 * getCompanyValueMap. Each company's rate is its count times HUNDRED over its total, rounded to 2
 * places, and convertResult combines these rates with the pooled overall rate.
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
 * 出库单补录率
 */
public class SalOutSupplementRateCalculator extends AbstractProductValueMetricsCalculator {

    public SalOutSupplementRateCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        // 补录数量
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);

        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getSupCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // Total count per org over the same bounds; after re-keying, this map drives the loop
        // below.
        Map<Long, BigDecimal> toTalCountMap = new HashMap<>(16);
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getTotalCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                toTalCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // 转换主体归集
        supplementCountMap = getCompanyValueMap(supplementCountMap, "10", "05", "fromorg");
        // Same arguments as the supplement map, so lookups by company id in the loop match.
        toTalCountMap = getCompanyValueMap(toTalCountMap, "10", "05", "fromorg");
        // 遍历计算每个公司的补录率
        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTransCount = BigDecimal.ZERO;
        Map<Long, String> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, BigDecimal> totalCountEntry : toTalCountMap.entrySet()) {
            Long orgId = totalCountEntry.getKey();
            BigDecimal total = totalCountEntry.getValue();
            // A company with bills but none entered late reads zero here and gets a rate of 0.
            BigDecimal trans = supplementCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal rate = BigDecimal.ZERO;
            // Only companies with a positive total join the overall sums, whereas the
            // transfer-rate calculator adds every total.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                sumCount = sumCount.add(total);
                sumTransCount = sumTransCount.add(trans);
                // E.g. 2 supplemented of 8 total gives 2·HUNDRED divided by 8, rounded half-up to
                // 2 places.
                rate = trans.multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
            }
            resultMap.put(orgId, rate.toPlainString());
        }
        BigDecimal sumRate = BigDecimal.ZERO;
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            // Pooled counts rather than a mean of rates, e.g. companies at 2 of 8 and 0 of 2 give
            // 2 of 10 overall.
            sumRate = sumTransCount.multiply(HUNDRED).divide(sumCount, 2, RoundingMode.HALF_UP);
        }
        return convertResult(resultMap, sumRate.toPlainString());
    }

    /**
     * 补录数量
     * @return sql
     */
    private String getSupCountSql() {
        String selectSql = "select forgid ,count(1) fcount\n";
        String fromSql = "from t_im_saloutbill \n";
        // Shares the status and date filter of the total query and only adds the day condition, so
        // per org this count never exceeds the total.
        String whereSql = "where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n";
        whereSql += "and fbookdate >= ? and fbookdate < ?  \n";
        String groupSql = "group by forgid";
        return selectSql + fromSql + whereSql + groupSql;
    }

    /**
     * 出库单总数量
     * @return sql
     */
    private String getTotalCountSql() {
        String selectSql = "select forgid ,count(1) fcount\n";
        String fromSql = "from t_im_saloutbill \n";
        String whereSql = "where fbillstatus ='C' \n";
        whereSql += "and fbookdate >= ? and fbookdate < ?  \n";
        String groupSql = "group by forgid";
        return selectSql + fromSql + whereSql + groupSql;
    }

}
