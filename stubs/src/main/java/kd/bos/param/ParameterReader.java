// Stand-in for the platform's parameter reader: app parameters from bos_appparameter rows (one JSON data row per app, org view, org and account book).
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterReader {
	/** The parameters of each org of the key that has a row, by org id as text. */
	public static Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(AppParam appParam) {
		QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("viewtype", "=", appParam.getViewType())
				.and("org", "in", appParam.getOrgIds()).and("actbookid", "=", appParam.getActBookId());
		Map<String, Map<String, Object>> params = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "org, data", filter.toArray())) {
			params.put(row.getString("org"), JSON.parseObject(row.getString("data")));
		}
		return params;
	}

	/** The parameter object of a registered app (a bos_devportal_bizapp row with that app id), or null; its id is the app id. */
	public static ParamPublishObject getParameterObject(String formId, String appId) {
		return QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter("appid", "=", appId).toArray()) ? new ParamPublishObject(appId) : null;
	}
}
