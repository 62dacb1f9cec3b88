/*
 * Reports, per company and in total, how many status 'C' sale-out bills in the date range have a
 * positive day difference between fbiztime and fcreatetime. A second query lists every org with
 * any status 'C' bill in the range, so companies without such bills still appear with zero. Counts
 * go through getCompanyValueMap and org ids through getCompanyIds, both with the same arguments.
 * convertResult then receives the per-company counts and their sum.
 */
package kd.scmc.im.business.productvalue.caculator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.scmc.im.business.productvalue.enums.MetricTypeEnum;
import kd.scmc.im.business.productvalue.pojo.DateRange;
import kd.scmc.im.utils.DBUtils;

/**
 * 出库单补录数量
 */
public class SalOutSupplementCountCalculator extends AbstractProductValueMetricsCalculator {


    public SalOutSupplementCountCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);
        // 补录数量
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getSupCountSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }
        // Distinct org ids from the wider query; after mapping they decide which companies appear
        // in the result.
        List<Long> orgIdList = new ArrayList<>(16);
        try (DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), getOrgSql(), new Object[]{dateRange.getStart(), dateRange.getEnd()})) {
            for (Row row : dataSet) {
                orgIdList.add(row.getLong("forgid"));
            }
        }
        // 转换主体归集
        supplementCountMap = getCompanyValueMap(supplementCountMap, "10", "05", "fromorg");
        // The loop runs over these ids, so the result keys come from this set rather than from the
        // count map.
        Set<Long> companyIds = getCompanyIds(orgIdList, "10", "05", "fromorg");
        // 遍历计算每个公司的补录数量
        BigDecimal sumCount = BigDecimal.ZERO;
        Map<Long, String> resultMap = new HashMap<>(16);
        for (Long orgId : companyIds) {
            // A company with bills but none matching the day condition reads as zero, e.g. a
            // company whose 5 bills were all entered on time gives "0".
            BigDecimal supCount = supplementCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            sumCount = sumCount.add(supCount);
            resultMap.put(orgId, supCount.toPlainString());
        }
        return convertResult(resultMap, sumCount.toPlainString());
    }

    /**
     * 补录数量
     * @return sql
     */
    private String getSupCountSql() {
        String selectSql = "select forgid ,count(1) fcount\n";
        String fromSql = "from t_im_saloutbill \n";
        // Only bills whose day-unit datediff between fbiztime and fcreatetime is positive are
        // counted.
        String whereSql = "where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n";
        whereSql += "and fbookdate >= ? and fbookdate < ?  \n";
        String groupSql = "group by forgid";
        return selectSql + fromSql + whereSql + groupSql;
    }

    /**
     * 查询主体
     * @return sql
     */
    private String getOrgSql() {
        String selectSql = "select distinct forgid \n";
        String fromSql = "from t_im_saloutbill \n";
        String whereSql = "where fbillstatus ='C' \n";
        // No group by is needed because distinct already yields one row per forgid.
        whereSql += "and fbookdate >= ? and fbookdate < ? ";
        return selectSql + fromSql + whereSql;
    }
}
