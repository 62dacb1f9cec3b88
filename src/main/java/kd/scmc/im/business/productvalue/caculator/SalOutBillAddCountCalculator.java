/*
 * Counts sale-out bills with status 'C' booked in the date range, per company and in total. A
 * single grouped query gives a count for each forgid, and getCompanyValueMap re-keys it to
 * companies. Each company's count is written as plain text, and the counts are summed into the
 * total passed to convertResult.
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
 * 出库单增量
 */
public class SalOutBillAddCountCalculator extends AbstractProductValueMetricsCalculator {


    public SalOutBillAddCountCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> addCountMap = new HashMap<>(16);
        // 增量
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                // Grouping by forgid yields one row per org, so put does not overwrite an earlier
                // value.
                addCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // 转换主体归集
        addCountMap = getCompanyValueMap(addCountMap, "10", "05", "fromorg");
        // 遍历计算每个公司的增量
        BigDecimal sumCount = BigDecimal.ZERO;
        // There is no division here, so a zero count is stored as "0" and still added to the
        // total, e.g. counts 3 and 5 give "3", "5" and a total of "8".
        Map<Long, String> resultMap = new HashMap<>(addCountMap.size());
        for (Map.Entry<Long, BigDecimal> addCountEntry : addCountMap.entrySet()) {
            Long orgId = addCountEntry.getKey();
            BigDecimal count = addCountEntry.getValue();
            sumCount = sumCount.add(count);
            resultMap.put(orgId, count.toPlainString());
        }
        return convertResult(resultMap, sumCount.toPlainString());
    }

    private String getCountSql() {
        String selectSql = "select forgid ,count(1) fcount \n";
        String fromSql = "from t_im_saloutbill \n";
        String whereSql = "where fbillstatus = 'C'\n";
        // Start is inclusive and end exclusive, so back-to-back ranges never count the same bill
        // twice.
        whereSql += "and fbookdate >= ? and fbookdate < ? \n";
        String orderSql = "group by forgid \n";
        return selectSql + fromSql + whereSql + orderSql;
    }
}
