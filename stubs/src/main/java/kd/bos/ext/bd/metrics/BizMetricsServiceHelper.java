// Stand-in for the business-metrics service: records each metric in memory.
package kd.bos.ext.bd.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BizMetricsServiceHelper {
	/**
	 * This stub keeps every metric in a list in this process's memory. The platform's service
	 * reports metrics out of the process instead.
	 */
	private static final List<Map<String, Object>> RECORDS = Collections.synchronizedList(new ArrayList<>());

	public static void record(String app, String form, String metric, Date time, Map<String, String> tags, double value) {
		Map<String, Object> record = new LinkedHashMap<>(tags);
		record.put("app", app);
		record.put("form", form);
		record.put("metric", metric);
		record.put("time", time);
		record.put("value", value);
		RECORDS.add(record);
	}

	/** A metric of a name with its labels. */
	public static void bizMetrics(String metric, Date time, Map<String, String> labels, double value) {
		Map<String, Object> record = new LinkedHashMap<>(labels);
		record.put("metric", metric);
		record.put("time", time);
		record.put("value", value);
		RECORDS.add(record);
	}

	public static List<Map<String, Object>> records() {
		return new ArrayList<>(RECORDS);
	}
}
