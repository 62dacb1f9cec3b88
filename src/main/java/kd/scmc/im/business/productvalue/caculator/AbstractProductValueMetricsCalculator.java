/*
 * Runs one product value metric. calculate parses the period into a half-open date range, lets the
 * subclass compute per-company values in innerCalculate, then pushes the argument list to the
 * platform indicator service with retries. Subclasses build that list through convertResult, which
 * attaches each company's org arguments from OrgCache and appends one global sum entry. Before
 * that, subclasses typically fold organization figures into companies with getCompanyValueMap or
 * getCompanyIds. Any exception inside calculate is logged and turned into a false return.
 */
package kd.scmc.im.business.productvalue.caculator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.productvalue.enums.MetricTypeEnum;
import kd.scmc.im.business.productvalue.pojo.DateRange;
import kd.scmc.im.business.productvalue.pojo.OrgCache;

public abstract class AbstractProductValueMetricsCalculator implements IProductValueMetricsCalculator {

    private static final Log logger = LogFactory.getLog(AbstractProductValueMetricsCalculator.class);
    protected static final int DEFAULT_SCALE = 2;
    /**
     * Upper bound on push attempts in publishResult.
     */
    protected static final int EXECUTE_COUNT = 4;
    //业务指标编码
    protected String valueMetricNumber;
    //期间，格式yyyy-MM表示月度，yyyy表示年度
    private String period;
    //业务指标类型，月度或者年度
    private MetricTypeEnum metricType;

    /**
     * Source of the organization-to-company mappings and of the org arguments attached to each
     * result.
     */
    private OrgCache orgCache = OrgCache.get();
    //100%
    protected static final BigDecimal HUNDRED = new BigDecimal("100");

    //一天的秒数
    protected static final BigDecimal SECOND_OF_DAY = new BigDecimal("86400");

    //一小时的秒数
    protected static final BigDecimal SECOND_OF_HOUR = new BigDecimal("3600");
    /**
     * The period text must match the metric type, yyyy-MM for monthly and yyyy for yearly.
     * Otherwise getDateRange fails to parse it, and calculate logs the error and returns false.
     */
    protected AbstractProductValueMetricsCalculator(String valueMetricNumber,
                                                    String period, MetricTypeEnum metricType){
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.metricType = metricType;
    }

    @Override
    public boolean calculate() {
        try {
            logger.info("开始计算价值指标{}：期间：{}", valueMetricNumber, period);
            DateRange dateRange = getDateRange();
            List<IndicatBizArgs> results = innerCalculate(dateRange);
            //最后通知平台存储计算结果
            return publishResult(results);
        } catch (Exception e){
            logger.error("计算价值指标出错,指标编码：" + valueMetricNumber, e);
            return false;
        }
    }

    public abstract List<IndicatBizArgs> innerCalculate(DateRange dateRange);

    private boolean publishResult(List<IndicatBizArgs> bizArgsList) {
        boolean success = false;
        // Tries up to four times and stops at the first true return. An exception in one attempt
        // is logged and counts as a failed try, so the result is false only when no attempt
        // returns true.
        for (int i = 0; i < EXECUTE_COUNT; i++) {
            try {
                success = IndicatBizServiceHelper.pushIndicatData(bizArgsList);
            } catch (Exception e) {
                logger.error("第" + i + "次调用平台接口保存计算结果出错", e);
            }
            if (success) {
                break;
            }
        }
        logger.info("调用平台保存接口结果：" + success);
        return success;
    }

    /**
     * Companies missing from the OrgCache lookup are dropped without notice, so the list can hold
     * fewer company entries than the map. The global sum entry is always appended last, so even an
     * empty map yields one element.
     */
    protected List<IndicatBizArgs> convertResult(Map<Long, String> results, String sumValue) {
        Map<Long, IndicatBizOrgArgs> bizOrgMap = orgCache.getBizOrgArgsFromCache(new ArrayList<>(results.keySet()));
        List<IndicatBizArgs> bizArgsList = new ArrayList<>(16);
        Set<Entry<Long, String>> entries = results.entrySet();
        for (Entry<Long, String> resultEntry : entries) {
            Long companyId = resultEntry.getKey();
            IndicatBizOrgArgs indicatBizOrgArgs = bizOrgMap.get(companyId);
            if (indicatBizOrgArgs != null) {
                String result = resultEntry.getValue();
                IndicatBizArgs bizArgs = new IndicatBizArgs(valueMetricNumber, period, indicatBizOrgArgs, result);
                bizArgsList.add(bizArgs);
            }

        }
        IndicatBizArgs sumBizValue = getSumBizValue(sumValue);
        bizArgsList.add(sumBizValue);
        return bizArgsList;
    }

    private IndicatBizArgs getSumBizValue(String sumValue){
        //汇总，全局
        IndicatBizOrgArgs orgArg = new IndicatBizOrgArgs("ALL", "ALL", true);
        return new IndicatBizArgs(valueMetricNumber, period, orgArg, sumValue);
    }

    private DateRange getDateRange(){
        // The range runs from 00:00 on the first day of the period to 00:00 on the first day of
        // the next period, so queries must use >= start and < end. For a monthly period, December
        // rolls into January of the following year. Any type other than monthly is parsed as a
        // year.
        if (MetricTypeEnum.METRIC_TYPE_MONTH == metricType) {
            //月度指标,日期格式yyyy-MM
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
            YearMonth yearMonth = YearMonth.parse(period, formatter);
            LocalDate firstDay = yearMonth.atDay(1);
            LocalDate firstDayOfNextMonth = yearMonth.plusMonths(1).atDay(1);
            LocalDateTime start = firstDay.atStartOfDay();
            LocalDateTime end = firstDayOfNextMonth.atStartOfDay();
            return new DateRange(start, end);
        } else {
            //年度指标,日期格式yyyy
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy");
            Year year = Year.parse(period, formatter);
            LocalDate firstDay = year.atDay(1);
            LocalDate firstDayOfNextYear = year.plusYears(1).atDay(1);
            LocalDateTime start = firstDay.atStartOfDay();
            LocalDateTime end = firstDayOfNextYear.atStartOfDay();
            return new DateRange(start, end);
        }

    }


    /**
     * Sums organization values per company. Each org id is mapped through OrgCache, falls back to
     * itself when no company is found, and values landing on the same company add up. For example,
     * orgs 1 and 2 both under company 9 with values 3 and 4 give {9: 7}.
     */
    protected Map<Long, BigDecimal> getCompanyValueMap(Map<Long, BigDecimal> orgValueMap,
                                                       String fromViewType, String toViewType, String getDirectOrgType) {
        Map<Long, BigDecimal> companyValueMap = new HashMap<>(16);
        //需要将结果转为公司维度
        Map<Long, Long> org2CompanyIdMap = orgCache.getCorporatesFromCache(new ArrayList<>(orgValueMap.keySet()),
                fromViewType, toViewType, getDirectOrgType);
        Set<Entry<Long, BigDecimal>> totalCountEntries = orgValueMap.entrySet();
        for (Entry<Long, BigDecimal> totalCountEntry : totalCountEntries) {
            Long orgId = totalCountEntry.getKey();
            Long companyId = org2CompanyIdMap.get(orgId);
            if (companyId == null) {
                //未找到对应公司时，直接使用组织ID
                companyId = orgId;
            }
            BigDecimal total = totalCountEntry.getValue();
            companyValueMap.put(companyId, companyValueMap.getOrDefault(companyId, BigDecimal.ZERO).add(total));
        }
        return companyValueMap;
    }

    /**
     * Uses the same mapping and fallback as getCompanyValueMap but returns only the distinct
     * company ids.
     */
    protected Set<Long> getCompanyIds(List<Long> orgIds,
                                     String fromViewType, String toViewType, String getDirectOrgType){
        Set<Long> companyIds = new HashSet<>(16);
        Map<Long, Long> org2CompanyIdMap = orgCache.getCorporatesFromCache(orgIds, fromViewType, toViewType, getDirectOrgType);
        for (Long orgId : orgIds) {
            Long companyId = org2CompanyIdMap.get(orgId);
            if (companyId == null) {
                //未找到对应公司时，直接使用组织ID
                companyId = orgId;
            }
            companyIds.add(companyId);
        }
        return companyIds;
    }

}
