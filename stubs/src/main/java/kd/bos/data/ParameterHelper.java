// Stand-in for the platform's parameter data access: the raw org parameter rows (bos_appparameter) of a parameter object.
package kd.bos.data;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterHelper {
	/** Rows with forgid and fdata (the JSON data) of the orgs in the org view. */
	public static DynamicObjectCollection queryAllOrgParams(List<Long> orgIds, String viewType, String paramId) {
		QFilter filter = new QFilter("appid", "=", paramId).and("viewtype", "=", viewType).and("org", "in", orgIds);
		return QueryServiceHelper.query("bos_appparameter", "org forgid, data fdata", filter.toArray());
	}
}
