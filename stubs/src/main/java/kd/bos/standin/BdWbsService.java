// Stand-in for the base-data app's WBS service: answers from bd_project and bd_wbs rows.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BdWbsService {
	private BdWbsService() {
	}

	/**
	 * The WBS rows of the project and/or of the WBS number given (null: any), each with its project; success false with
	 * an error message when a project number names no project.
	 */
	public static Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber) {
		Map<String, Object> result = new HashMap<>();
		if (projectNumber != null && !QueryServiceHelper.exists("bd_project", new QFilter[] { new QFilter("number", "=", projectNumber) })) {
			result.put("success", false);
			result.put("errorMsg", "项目 " + projectNumber + " 不存在。");
			return result;
		}
		List<QFilter> filters = new ArrayList<>();
		if (projectNumber != null) {
			filters.add(new QFilter("project.number", "=", projectNumber));
		}
		if (wbsNumber != null) {
			filters.add(new QFilter("number", "=", wbsNumber));
		}
		List<Map<String, Object>> data = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bd_wbs", "id,number,name,project,project.number pnumber,project.name pname",
				filters.toArray(new QFilter[0]), "number")) {
			Map<String, Object> item = new HashMap<>();
			item.put("projectId", row.getLong("project"));
			item.put("projectNumber", row.getString("pnumber"));
			item.put("projectName", row.getString("pname"));
			item.put("wbsId", row.getLong("id"));
			item.put("wbsNumber", row.getString("number"));
			item.put("wbsName", row.getString("name"));
			data.add(item);
		}
		result.put("success", true);
		result.put("data", data);
		return result;
	}
}
