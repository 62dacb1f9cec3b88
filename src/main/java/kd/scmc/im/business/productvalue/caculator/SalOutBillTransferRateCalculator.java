/*
 * Computes, per company and overall, the percentage of status 'C' sale-out bills in the date range
 * that have at least one entry row with a nonzero fsrcbillid. Two grouped queries give the total
 * count and that narrower count for each forgid. Both maps are re-keyed with getCompanyValueMap.
 * Each company's rate is its narrower count times HUNDRED over its total, rounded to 2 places, and
 * convertResult combines these rates with the pooled overall rate.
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
 * 出库单转化率
 */
public class SalOutBillTransferRateCalculator extends AbstractProductValueMetricsCalculator {

    public SalOutBillTransferRateCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        // 出库单总数量
        Map<Long, BigDecimal> totalCountMap = new HashMap<>(16);
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getTotalCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                totalCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // Filled by a second query over the same range; an org with no such bills has no row and
        // reads as zero in the loop.
        Map<Long, BigDecimal> transCountMap = new HashMap<>(16);
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getTransCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                transCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // 转换主体归集
        totalCountMap = getCompanyValueMap(totalCountMap, "10", "05", "fromorg");
        // Re-keyed with the same arguments as the total map so company ids line up; the loop
        // iterates the total map, so only its companies receive a rate.
        transCountMap = getCompanyValueMap(transCountMap, "10", "05", "fromorg");
        // 遍历计算每个公司的转化率
        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTransCount = BigDecimal.ZERO;
        Map<Long, String> rateMap = new HashMap<>(16);
        for (Map.Entry<Long, BigDecimal> totalCountEntry : totalCountMap.entrySet()) {
            Long companyId = totalCountEntry.getKey();
            BigDecimal totalCount = totalCountEntry.getValue();
            BigDecimal transCount = transCountMap.getOrDefault(companyId, BigDecimal.ZERO);
            // Totals are summed for every company, including one whose total is zero, before the
            // rate check below.
            sumCount = sumCount.add(totalCount);
            sumTransCount = sumTransCount.add(transCount);
            BigDecimal rate = BigDecimal.ZERO;
            if (totalCount.compareTo(BigDecimal.ZERO) > 0) {
                // Multiplying before dividing keeps the 2-place result precise, e.g. transCount 3
                // and totalCount 8 give 3·HUNDRED divided by 8, rounded half-up to 2 decimals.
                rate = transCount.multiply(HUNDRED).divide(totalCount, 2, RoundingMode.HALF_UP);
            }
            rateMap.put(companyId, rate.toPlainString());
        }
        BigDecimal sumRate = BigDecimal.ZERO;
        // The overall rate uses pooled counts rather than a mean of company rates, e.g. companies
        // at 1 of 2 and 0 of 8 give 1 of 10 overall.
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            sumRate = sumTransCount.multiply(HUNDRED).divide(sumCount, 2, RoundingMode.HALF_UP);
        }
        // 结果转换
        return convertResult(rateMap, sumRate.toPlainString());
    }

    /**
     * 转化出库单数量
     * @return sql
     */
    private String getTransCountSql() {
        String selectSql = "select count(1) fcount, forgid from \n";
        String fromSql = "t_im_saloutbill a\n";
        // The distinct subquery collapses several qualifying entry rows of one bill into a single
        // fid, so the join counts each bill once.
        String joinSql = "inner join (select distinct  fid from t_im_saloutbillentry_r where fsrcbillid <> 0) T on a.fid = T.fid\n";
        String whereSql = "where a.fbillstatus ='C' and a.fbookdate >= ? and a.fbookdate < ?\n";
        String groupSql = "group by forgid";
        return selectSql + fromSql + joinSql + whereSql + groupSql;
    }

    /**
     * 出库单总数量
     * @return sql
     */
    private String getTotalCountSql() {
        String selectSql = "select count(1) fcount ,forgid  \n";
        String fromSql = "from t_im_saloutbill\n";
        // Uses the same filter as the transferred query but without the join, so an org's
        // transferred count never exceeds its total here.
        String whereSql = "where fbillstatus ='C' and fbookdate >= ? and fbookdate < ?\n";
        String groupSql = "group by forgid ";
        return selectSql + fromSql + whereSql + groupSql;
    }
}
