/*
 * Counts, per forgid and in total, bills with fbillstatus 'C' booked in the range whose
 * datediff(dd, fbiztime, fcreatetime) is positive. innerCalculate reads these counts and, in a
 * second query, every forgid with any status 'C' bill in the range. The counts go through
 * getCompanyValueMap and the id list through getCompanyIds, both with the same arguments. One
 * value is reported for each id in the resulting set, so ids with no matching bill still appear
 * with "0".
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
 * @Description: 入库单补货（数量）
 **/
public class PurInSupplementCountCalculator extends AbstractProductValueMetricsCalculator {
    public PurInSupplementCountCalculator(String valueMetricNumber, String period, MetricTypeEnum metricType) {
        super(valueMetricNumber, period, metricType);
    }

    @Override
    public List<IndicatBizArgs> innerCalculate(DateRange dateRange) {
        //补货入库单数量
        Map<Long, BigDecimal> supplementCountMap = new HashMap<>(16);
        // The date-difference filter in getSupCountSql limits these counts to bills that pass it.
        DataSet dataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getSupCountSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : dataSet) {
                supplementCountMap.put(row.getLong("forgid"), row.getBigDecimal("fcount"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        List<Long> orgIdList = new ArrayList<>(16);
        // This id list has no date-difference filter, so it also covers organizations that have
        // bills in the range but none that pass the filter.
        DataSet orgDataSet = DBUtils.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                this.getOrgSql(),new Object[]{ dateRange.getStart(), dateRange.getEnd()});
        try {
            for (Row row : orgDataSet) {
                orgIdList.add(row.getLong("forgid"));
            }
        }finally {
            if (orgDataSet != null) {
                orgDataSet.close();
            }
        }

        supplementCountMap = getCompanyValueMap(supplementCountMap,"10","05","fromorg");
        Set<Long> companyIds = getCompanyIds(orgIdList,"10","05","fromorg");

        BigDecimal sumCount = BigDecimal.ZERO;

        Map<Long,String> resultMap = new HashMap<>(16);
        // The id set alone decides which keys are reported. A converted count whose key is not in
        // the set is never read and adds nothing to the total.
        for (Long orgId : companyIds) {
            // Example: set {A, B} with converted counts {A: 4} gives A "4", B "0" and a total of
            // "4".
            BigDecimal supCount = supplementCountMap.getOrDefault(orgId, BigDecimal.ZERO);
            sumCount = sumCount.add(supCount);
            resultMap.put(orgId, supCount.toPlainString());
        }

        return this.convertResult(resultMap,sumCount.toPlainString());
    }

    private String getSupCountSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid ,count(1) fcount\n");
        sb.append("from t_im_purinbill \n");
        // Only bills whose day difference between fbiztime and fcreatetime is above zero are
        // counted.
        sb.append("where fbillstatus ='C' and datediff(dd,fbiztime, fcreatetime) > 0 \n");
        sb.append("and fbookdate >= ? and fbookdate < ?  \n");
        sb.append("group by forgid");
        return sb.toString();
    }

    private String getOrgSql(){
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct forgid \n");
        sb.append("from t_im_purinbill \n");
        sb.append("where fbillstatus ='C' \n");
        sb.append("and fbookdate >= ? and fbookdate < ? ");
        return sb.toString();
    }
}
