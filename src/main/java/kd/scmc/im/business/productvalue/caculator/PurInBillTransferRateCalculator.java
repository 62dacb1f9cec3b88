/*
 * Computes, per forgid and overall, the percentage of bills with fbillstatus 'C' in the range that
 * have at least one row in t_im_purinbillentry_r with a nonzero fsrcbillid. innerCalculate runs
 * getTotalCountSql and getTransSql over the same range and converts both maps through
 * getCompanyValueMap with identical arguments. It then divides the linked count by the total for
 * each key of the converted total map, so keys found only in the linked map are not reported.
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
 * @Description: 采购入库单移交率
 **/
public class PurInBillTransferRateCalculator extends AbstractProductValueMetricsCalculator {
    public PurInBillTransferRateCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> totalCountMap = new HashMap<>(16);
        // Denominator: all status 'C' bills per forgid in the half-open fbookdate range.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getTotalCountSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                totalCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        //移交总数量
        Map<Long,BigDecimal> transCountMap = new HashMap<>(16);
        // Numerator: the join uses distinct fid, so a bill is counted once even when several of
        // its entries carry a source bill.
        DataSet transDataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getTransSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : transDataSet) {
                transCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (transDataSet != null) {
                transDataSet.close();
            }
        }

        totalCountMap = getCompanyValueMap(totalCountMap,"10","05","fromorg");
        transCountMap = getCompanyValueMap(transCountMap,"10","05","fromorg");

        BigDecimal sumCount = BigDecimal.ZERO;
        BigDecimal sumTransCount = BigDecimal.ZERO;

        Map<Long,String> rateMap = new HashMap<>(16);
        for (Map.Entry<Long,BigDecimal> totalCountEntry : totalCountMap.entrySet()) {
            Long orgId = totalCountEntry.getKey();
            BigDecimal total = totalCountEntry.getValue();
            // A key with no linked bills counts as zero.
            BigDecimal trans = transCountMap.getOrDefault(orgId,BigDecimal.ZERO);
            // Every key adds to the totals, including one whose total is zero. Its own rate still
            // stays 0.
            sumCount = sumCount.add(total);
            sumTransCount = sumTransCount.add(trans);
            BigDecimal rate = BigDecimal.ZERO;
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                // Multiplying by HUNDRED before dividing applies the two-decimal rounding to the
                // percentage itself. Example: 3 linked bills out of 8 gives 300 / 8 = 37.50.
                rate = trans.multiply(HUNDRED).divide(total,2, RoundingMode.HALF_UP);
            }
            rateMap.put(orgId, rate.toPlainString());
        }

        // The overall rate is pooled rather than a mean of per-key rates. For example, (3 of 8)
        // and (1 of 2) give 400 / 10 = 40.00. It is "0" when the summed total is zero.
        BigDecimal rate = BigDecimal.ZERO;
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            rate = sumTransCount.multiply(HUNDRED).divide(sumCount,2, RoundingMode.HALF_UP);
        }

        return this.convertResult(rateMap,rate.toPlainString());
    }

    private String getTransSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select count(1) fcount, forgid from \n");
        sb.append("t_im_purinbill a\n");
        // The inner join keeps only bills whose fid appears among entries with a nonzero
        // fsrcbillid.
        sb.append("inner join (select distinct  fid from t_im_purinbillentry_r where fsrcbillid <> 0) T on a.fid = T.fid\n");
        sb.append("where a.fbillstatus ='C' and a.fbookdate >= ? and a.fbookdate < ?\n");
        sb.append("group by forgid");
        return sb.toString();
    }

    private String getTotalCountSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select count(1) fcount ,forgid  \n");
        sb.append("from t_im_purinbill\n");
        sb.append("where fbillstatus ='C' and fbookdate >= ? and fbookdate < ?\n");
        sb.append("group by forgid ");
        return sb.toString();
    }
}
