// Stand-in for the platform's app parameter key: app, org view, orgs and account book of a parameter read.
package kd.bos.entity.param;

import java.util.Collections;
import java.util.List;

public class AppParam {
	private final String appId;
	private final String viewType;
	private final List<Long> orgIds;
	private final Long actBookId;

	public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
		this(null, appId, viewType, Collections.singletonList(orgId), actBookId, 0L);
	}

	public AppParam(String formId, String appId, String viewType, List<Long> orgIds, Long actBookId, Long accountId) {
		this.appId = appId;
		this.viewType = viewType;
		this.orgIds = orgIds;
		this.actBookId = actBookId;
	}

	public String getAppId() {
		return appId;
	}

	public String getViewType() {
		return viewType;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}

	public Long getActBookId() {
		return actBookId;
	}
}
