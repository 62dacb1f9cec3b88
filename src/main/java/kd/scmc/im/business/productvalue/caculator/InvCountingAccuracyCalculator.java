/*
 * Computes, per company and for a period, the percentage of counting-entry lines whose fqty equals
 * fqtyacc out of all such lines. Two grouped queries count lines per organization within the date
 * range. Both maps are then folded into companies, and each company's rate plus one pooled global
 * rate are handed to convertResult.
 */
package kd.scmc.im.business.productvalue.caculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.scmc.im.business.productvalue.enums.MetricTypeEnum;
import kd.scmc.im.business.productvalue.pojo.DateRange;
import kd.scmc.im.utils.DBUtils;

public class InvCountingAccuracyCalculator extends AbstractProductValueMetricsCalculator {

    public InvCountingAccuracyCalculator(String valueMetricNumber,
                                               String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        //总的盘点次数
        Map<Long, BigDecimal> totalCountMap = new HashMap<>(16);
        // Counts, per organization, the entry lines of qualifying bills whose business time falls
        // inside the range, with the end excluded.
        try (DataSet dataSet =  DBUtils.queryDataSet(getClass().getName(), DBRoute.of("scm"),
                getTotalCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})){
            for(Row row : dataSet) {
                totalCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }

        //盘点准确次数
        Map<Long, BigDecimal> accuracyCountMap = new HashMap<>(16);
        try(DataSet dataSet = DBUtils.queryDataSet(getClass().getName(), DBRoute.of("scm"),
                getAccuracyCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for(Row row : dataSet) {
                accuracyCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }

        //需要将结果转为公司维度
        totalCountMap = getCompanyValueMap(totalCountMap, "10", "05", "fromorg");
        // Both maps use the same mapping arguments, so accurate counts land on the same company
        // keys as the totals.
        accuracyCountMap = getCompanyValueMap(accuracyCountMap, "10", "05", "fromorg");
        //本期
        BigDecimal sumTotal = BigDecimal.ZERO;
        BigDecimal sumAccuracy = BigDecimal.ZERO;
        // A company gets a rate only if it has a total count. An accuracy count without a matching
        // total is ignored.
        Map<Long, String> resultMap = new HashMap<>(totalCountMap.size());
        Set<Entry<Long, BigDecimal>> totalCountEntries = totalCountMap.entrySet();
        //计算每个公司的盘点准确率=盘点准确次数/盘点总次数
        for (Entry<Long, BigDecimal> totalCountEntry : totalCountEntries) {
            Long orgId = totalCountEntry.getKey();
            BigDecimal totalCount = totalCountEntry.getValue();
            BigDecimal accuracyCount = accuracyCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal rate = BigDecimal.ZERO;
            // Companies with a zero total report 0 and stay out of the global sums. For example,
            // 45 accurate lines out of 60 give 4500/60 = 75.00.
            if (totalCount.compareTo(BigDecimal.ZERO) > 0) {
                sumTotal = sumTotal.add(totalCount);
                sumAccuracy = sumAccuracy.add(accuracyCount);
                rate = accuracyCount.multiply(HUNDRED).divide(totalCount, 2, RoundingMode.HALF_UP);
            }
            resultMap.put(orgId, rate.toPlainString());
        }
        BigDecimal sumRate = BigDecimal.ZERO;
        // The global rate is pooled from summed counts, not averaged per company. Companies at
        // 45/60 and 5/40 give 5000/100 = 50.00, not the average 43.75.
        if (sumTotal.compareTo(BigDecimal.ZERO) > 0) {
            sumRate = sumAccuracy.multiply(HUNDRED).divide(sumTotal, 2, RoundingMode.HALF_UP);
        }
        return convertResult(resultMap, sumRate.toPlainString());
        
    }

    /**
     * Uses the same filter as the total query plus fqty equal to fqtyacc, so per organization its
     * count never exceeds the total.
     */
    private static String getAccuracyCountSql() {
        String sql =  "select a.forgid forgid, count(1) fcount\n" +
        "from t_im_invcountbill a \n" +
        "inner join t_im_invcountbillentry b on a.fid = b.fid \n" +
        "where a.fbiztime >= ? and a.fbiztime < ?\n" +
        "and a.fbillstatus ='C' \n" +
        "and b.fqty = b.fqtyacc \n"+
        "group by a.forgid";
		return sql;
	}

    private String getTotalCountSql() {
        String sql =  "select a.forgid forgid, count(1) fcount \n" +
        "from t_im_invcountbill a\n" +
        "inner join t_im_invcountbillentry b on a.fid = b.fid \n" +
        "where a.fbiztime >= ? and a.fbiztime < ? \n" +
        "and a.fbillstatus ='C'\n"+
        " group by a.forgid";
		return sql;
	}

}
