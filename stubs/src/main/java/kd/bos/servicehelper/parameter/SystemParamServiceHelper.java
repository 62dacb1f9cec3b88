// Stand-in for the platform's system parameter service: app parameters through ParameterReader, bill-type parameters from bos_billtypeparameter links to saved parameter-form objects.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
	public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
		return loadAppParameterFromCache(new AppParam(appId, viewType, orgId, 0L), key);
	}

	public static Object loadAppParameterFromCache(AppParam appParam, String key) {
		Map<String, Object> params = ParameterReader.loadBatchSystemParameterByOrgFromCache(appParam)
				.get(String.valueOf(appParam.getOrgIds().get(0)));
		return params == null ? null : params.get(key);
	}

	/** The parameter-form object set for the bill and bill type, or null. */
	public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
		QFilter filter = new QFilter("formid", "=", formId).and("paramformid", "=", paramFormId).and("billtype", "=", billTypeId);
		DynamicObject link = QueryServiceHelper.queryOne("bos_billtypeparameter", "paramid", filter.toArray());
		return link == null ? null : BusinessDataServiceHelper.loadSingle(link.get("paramid"), paramFormId);
	}
}
