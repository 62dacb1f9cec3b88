/*
 * Scheduled task that computes the value-engineering metrics. It asks the indicator service which
 * periods are pending for each metric number and runs the calculator that the factory returns for
 * each number and period pair. It records the periods that succeeded and then clears those from
 * the pending ranges, trying up to four times. The schedule is disabled only when every
 * calculation succeeded and the clearing succeeded. Exceptions are logged rather than rethrown,
 * and the thread's OrgCache is closed in every case.
 */
package kd.scmc.im.business.productvalue.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.scmc.im.business.productvalue.caculator.IProductValueMetricsCalculator;
import kd.scmc.im.business.productvalue.caculator.ProductValueMetricsCalculatorFactory;
import kd.scmc.im.business.productvalue.pojo.OrgCache;

/**
 * 商品价值工程指标计算入口
 */
public class ProductValueCalTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(ProductValueCalTask.class);
	
	/* 需要计算的指标号 */
	private static final String[] METRIC_NUMBERS = {
			"docs_cr_saleissue_m",
			"docs_cr_saleissue_y",
			"docs_cr_purinv_m",
			"docs_cr_purinv_y",		
			"docs_timeliness_sq_saleissue_m",
			"docs_timeliness_sq_saleissue_y",
			"docs_timeliness_suptime_saleissue_m",
			"docs_timeliness_suptime_saleissue_y",
			"docs_timeliness_saleissue_m",
			"docs_timeliness_saleissue_y",		
			"docs_timeliness_sq_purinv_m",
			"docs_timeliness_sq_purinv_y",
			"docs_timeliness_suptime_purinv_m",
			"docs_timeliness_suptime_purinv_y",
			"docs_timeliness_purinv_m",
			"docs_timeliness_purinv_y",	
			"docs_add_saleissue_m",
			"docs_add_saleissue_y",
			"docs_add_purinv_m",
			"docs_add_purinv_y",		
			"approval_timeliness_saleissue_m",
			"approval_timeliness_saleissue_y",
			"approval_timeliness_purinv_m",
			"approval_timeliness_purinv_y",		
			"im_inventoryaccuracy_y"
			};
			
			
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		try {
			// 需要计算的指标与对应的周期
			Map<String, String[]> calculateRanges = IndicatBizServiceHelper.getIndicatPeriodRange(METRIC_NUMBERS);
			/*
			 * 每个指标对应要跑的周期有哪些。
			 */

			Map<String, String[]> successRanges = new HashMap<>(16);
			// A pair for which the factory returns null counts as neither a success nor a failure,
			// so it does not stop the schedule from being disabled.
			boolean allSuccess = true;
			for (Map.Entry<String, String[]> calculateRange : calculateRanges.entrySet()) {
				String number = calculateRange.getKey();
				String[] periods = calculateRange.getValue();
				List<String> successPeriods = new ArrayList<>(periods.length);
				
				for (String period : periods) {
					IProductValueMetricsCalculator calculator = ProductValueMetricsCalculatorFactory.getCalculator(number, period);
					if (calculator != null) {
						boolean result= calculator.calculate();
						if (result) {
							successPeriods.add(period);
						} else {
							allSuccess = false;
						}
					}
				}
				
				// Metrics with no successful period are left out, so their ranges stay pending.
				// Failed periods of a metric also stay pending for the next run.
				if (!successPeriods.isEmpty()) {
					successRanges.put(number, successPeriods.toArray(new String[0]));
				}
			}
			
			// Clearing runs even when some calculations failed, so the periods that succeeded are
			// not computed again.
			boolean clearResult = cleanSuccessCalRange(successRanges);			
			if (allSuccess && clearResult) {
					IndicatBizServiceHelper.disableSchedule(METRIC_NUMBERS);
			}
		} catch (Exception e) {
			// Because the exception is only logged, the scheduler sees the run as finished
			// normally.
			logger.error("价值工程计算任务出现异常：", e);
		} finally {
			// 清理缓存
			OrgCache.get().close();
		}
		
	}
	
	/**
	 * 清理计算范围的最大尝试次数
	 */
	public static final int EXECUTE_COUNT = 4;

	/**
	 * Retries on both a false result and an exception. For example, false, then an exception, then
	 * true stops after the third attempt (i = 2). The log counts attempts from 0.
	 */
	private boolean cleanSuccessCalRange(Map<String, String[]> successRanges) {
		boolean success = false;
		for (int i = 0; i < EXECUTE_COUNT; i++) {
			try {
				success = IndicatBizServiceHelper.cleanIndicatPeriodRange(successRanges);
			} catch (Exception e) {
				logger.error("第" + i + "次调用平台接口清理计算范围出错", e);
			}
			if (success) {
				break;
			}
		}
		
		logger.info("清理计算范围结果：" + success);
		
		return success;
	}
}
