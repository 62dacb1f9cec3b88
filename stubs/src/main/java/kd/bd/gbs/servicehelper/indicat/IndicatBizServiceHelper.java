// Stand-in for the indicator service of another app: pending periods, pushed values and the schedule's state are
// rows of the stand-in store (gbs_indicatperiod, gbs_indicatdata, gbs_indicatschedule).
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class IndicatBizServiceHelper {
	/** The pending periods of each metric that has any. */
	public static Map<String, String[]> getIndicatPeriodRange(String[] numbers) {
		Map<String, List<String>> ranges = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("gbs_indicatperiod", "number,period",
				new QFilter("number", "in", numbers).toArray(), "number,period")) {
			ranges.computeIfAbsent(row.getString("number"), k -> new ArrayList<>()).add(row.getString("period"));
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		ranges.forEach((number, periods) -> result.put(number, periods.toArray(new String[0])));
		return result;
	}

	/** Stores the values; a value for the same metric, period and org replaces the earlier one. */
	public static boolean pushIndicatData(List<IndicatBizArgs> values) {
		for (IndicatBizArgs args : values) {
			for (Object id : QueryServiceHelper.query("gbs_indicatdata", "id", new QFilter[] {
					new QFilter("number", "=", args.getNumber()), new QFilter("period", "=", args.getPeriod()),
					new QFilter("orgnumber", "=", args.getOrg().getNumber()) }).stream().map(r -> r.get("id")).toArray()) {
				Store.delete(Meta.get("gbs_indicatdata"), id);
			}
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gbs_indicatdata");
			row.set("number", args.getNumber());
			row.set("period", args.getPeriod());
			row.set("orgnumber", args.getOrg().getNumber());
			row.set("orgname", args.getOrg().getName());
			row.set("isall", args.getOrg().isAll());
			row.set("value", args.getValue());
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
		return true;
	}

	/** Removes the given periods from the pending ones. */
	public static boolean cleanIndicatPeriodRange(Map<String, String[]> ranges) {
		for (Map.Entry<String, String[]> range : ranges.entrySet()) {
			for (Object id : QueryServiceHelper.query("gbs_indicatperiod", "id", new QFilter[] {
					new QFilter("number", "=", range.getKey()), new QFilter("period", "in", range.getValue()) })
					.stream().map(r -> r.get("id")).toArray()) {
				Store.delete(Meta.get("gbs_indicatperiod"), id);
			}
		}
		return true;
	}

	/** Marks the metrics' schedule disabled. */
	public static void disableSchedule(String[] numbers) {
		for (String number : numbers) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle("gbs_indicatschedule", new QFilter("number", "=", number).toArray());
			if (row == null) {
				row = BusinessDataServiceHelper.newDynamicObject("gbs_indicatschedule");
				row.set("number", number);
			}
			row.set("enable", false);
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}
}
