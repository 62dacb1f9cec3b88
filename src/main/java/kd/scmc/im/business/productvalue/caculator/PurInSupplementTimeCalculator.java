/*
 * Computes, per forgid and overall, a mean creation delay for bills with fbillstatus 'C' in the
 * range whose datediff(dd, fbiztime, fcreatetime) is positive, scaled by SECOND_OF_DAY.
 * getQuerySql returns the summed ftime and fcount for each forgid in one row. Both maps are
 * converted with getCompanyValueMap using the same arguments. Each key of the converted time map
 * is divided by its count, and summed time over summed count gives the overall value.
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
 * @Description: 入库单集团内补货建单时间
 **/
public class PurInSupplementTimeCalculator extends AbstractProductValueMetricsCalculator {
    public PurInSupplementTimeCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        //集团内补货建单时间（分子）
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);
        Map<Long, BigDecimal> supplementTimeMap = new HashMap<>(16);
        // A single query feeds both maps, so before conversion every forgid has both a time and a
        // count.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getQuerySql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                supplementTimeMap.put(row.getLong("forgid"), row.getBigDecimal("ftime"));
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        supplementTimeMap = getCompanyValueMap(supplementTimeMap,"10","05","fromorg");
        supplementCountMap = getCompanyValueMap(supplementCountMap,"10","05","fromorg");

        BigDecimal sumTime = BigDecimal.ZERO;
        BigDecimal sumCount = BigDecimal.ZERO;

        Map<Long,String> resultMap = new HashMap<>(supplementTimeMap.size());
        for (Map.Entry<Long,BigDecimal> supplementTimeEntry : supplementTimeMap.entrySet()) {
            Long orgId = supplementTimeEntry.getKey();
            BigDecimal time = supplementTimeEntry.getValue();
            // A key without a count falls to zero and takes the skip branch below.
            BigDecimal count = supplementCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            BigDecimal avgTime = BigDecimal.ZERO;
            // A count of zero or less reports "0" and stays out of both totals, which also avoids
            // division by zero.
            if (count.compareTo(BigDecimal.ZERO) <= 0) {
                resultMap.put(orgId, avgTime.toPlainString());
                continue;
            }
            sumTime = sumTime.add(time);
            sumCount = sumCount.add(count);
            // Example: ftime 259200 over fcount 2 gives 129600 at scale 10, and the SECOND_OF_DAY
            // division is then rounded HALF_UP to two decimals.
            avgTime = time.divide(count, 10, RoundingMode.HALF_UP).divide(SECOND_OF_DAY,2,RoundingMode.HALF_UP);
            resultMap.put(orgId, avgTime.toPlainString());
        }

        // The overall mean is pooled by bill count. It stays 0 when every key was skipped.
        BigDecimal sumAvgTime = BigDecimal.ZERO;
        if (sumCount.compareTo(BigDecimal.ZERO) > 0) {
            sumAvgTime = sumTime.divide(sumCount, 10, RoundingMode.HALF_UP).divide(SECOND_OF_DAY,2,RoundingMode.HALF_UP);
        }

        return this.convertResult(resultMap,sumAvgTime.toPlainString());
    }

    private String getQuerySql(){
        StringBuilder sb = new StringBuilder();
        // Each bill's datediff is reduced by 86400, and by no more than itself, before summing.
        // Only bills crossing a day boundary are included. For example, differences 172800 and
        // 259200 give ftime 259200 and fcount 2; 3600 gives 0.
        sb.append("select forgid ,sum(case when datediff(fbiztime, fcreatetime) > 86400 then datediff(fbiztime, fcreatetime)-86400 else 0 end) ftime, count(1) fcount\n");
        sb.append("from t_im_purinbill \n");
        // The WHERE clause and the select use datediff differently, so a bill can pass this
        // filter, add 1 to fcount and add 0 to ftime. Such bills pull the mean down.
        sb.append("where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n");
        sb.append("and fbookdate >= ? and fbookdate < ?  \n");
        sb.append("group by forgid");
        return sb.toString();
    }
}
