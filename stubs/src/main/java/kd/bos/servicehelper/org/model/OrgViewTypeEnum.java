// Stand-in for the platform's org view types (org functions): the view-type numbers of the org structure and relations.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	IS_ACCOUNTING("10"), IS_INVENTORY("05"), IS_PURCHASE("02"), IS_ORGUNIT("15");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
