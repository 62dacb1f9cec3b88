// Stand-in for the platform's business app service: app ids from bos_devportal_bizapp rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
	public static String getAppIdByAppNumber(String appNumber) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "appid", new QFilter("number", "=", appNumber).toArray());
		return app == null ? null : app.getString("appid");
	}
}
