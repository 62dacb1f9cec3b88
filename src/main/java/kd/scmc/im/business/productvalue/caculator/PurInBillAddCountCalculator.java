/*
 * Counts bills in t_im_purinbill with fbillstatus 'C' booked inside a date range, per forgid and
 * in total. innerCalculate reads the grouped counts from getCountSql and passes the map through
 * getCompanyValueMap. It then adds up the converted values and hands each key's count and the
 * total to convertResult as plain strings.
 */
package kd.scmc.im.business.productvalue.caculator;

import java.math.BigDecimal;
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
 * @Description:  采购入库单增加量
 **/
public class PurInBillAddCountCalculator extends AbstractProductValueMetricsCalculator {
    public PurInBillAddCountCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> addCountMap = new HashMap<>(16);
        // The range is half-open: fbookdate >= start and fbookdate < end. The data set is closed
        // in finally whether or not iteration fails.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getCountSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                addCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // The total is taken after conversion, so it is the sum of the converted map's values.
        addCountMap = getCompanyValueMap(addCountMap,"10","05","fromorg");

        BigDecimal sumCount = BigDecimal.ZERO;

        Map<Long,String> resultMap = new HashMap<>(addCountMap.size());
        for (Map.Entry<Long,BigDecimal> addCountEntry : addCountMap.entrySet()) {
            Long orgId = addCountEntry.getKey();
            BigDecimal count = addCountEntry.getValue();
            // Example: converted values 3 and 5 give per-key "3" and "5" and a total of "8". An
            // empty result gives a total of "0".
            sumCount = sumCount.add(count);
            resultMap.put(orgId, count.toPlainString());
        }

        return this.convertResult(resultMap,sumCount.toPlainString());
    }

    private String getCountSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid ,count(1) fcount \n");
        sb.append("from t_im_purinbill \n");
        sb.append("where fbillstatus = 'C'\n");
        sb.append("and fbookdate >= ? and fbookdate < ? \n");
        sb.append("group by forgid \n");
        return sb.toString();
    }
}
