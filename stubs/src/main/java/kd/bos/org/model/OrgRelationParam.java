// Stand-in for the platform's org business-relation query parameter.
package kd.bos.org.model;

public class OrgRelationParam {
	private Long orgId;
	private String number;
	private String fromViewType;
	private String toViewType;
	private String directViewType;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** The relation type number. */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFromViewType() {
		return fromViewType;
	}

	public void setFromViewType(String fromViewType) {
		this.fromViewType = fromViewType;
	}

	public String getToViewType() {
		return toViewType;
	}

	public void setToViewType(String toViewType) {
		this.toViewType = toViewType;
	}

	/** The view type the relation is read from. */
	public String getDirectViewType() {
		return directViewType;
	}

	public void setDirectViewType(String directViewType) {
		this.directViewType = directViewType;
	}
}
