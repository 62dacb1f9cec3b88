// Stand-in for the platform's app metadata cache: an app's info from its bos_devportal_bizapp row.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
	/** The app of the id, or null if there is no such app. */
	public static AppInfo getAppInfo(String appId) {
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "cloudnum", new QFilter("appid", "=", appId).toArray());
		return app == null ? null : new AppInfo(app.getString("cloudnum"));
	}
}
