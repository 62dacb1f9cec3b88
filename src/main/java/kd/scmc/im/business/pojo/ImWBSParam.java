/*
 * Carries the result of a WBS lookup for one project: its id, number and name, an error message
 * when the lookup failed, and the project's WBS entries as ImWBS items. The two-argument
 * constructor records only a project number and an error, which leaves the id null and the WBS
 * list empty.
 */
package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * WBS服务查询结果：项目及其WBS
 */
public class ImWBSParam {

	private Long projectId;
	private String projectNumber;
	private String projectName;
	private String errorMsg;
	/**
	 * Set to an empty ArrayList at the start, so a project with no WBS, or one built through the
	 * error constructor, gives an empty list rather than null.
	 */
	private List<ImWBS> imWBSList = new ArrayList<>();

	public ImWBSParam() {
	}

	public ImWBSParam(String projectNumber, String errorMsg) {
		this.projectNumber = projectNumber;
		this.errorMsg = errorMsg;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getProjectNumber() {
		return projectNumber;
	}

	public void setProjectNumber(String projectNumber) {
		this.projectNumber = projectNumber;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<ImWBS> getImWBSList() {
		return imWBSList;
	}

	public void setImWBSList(List<ImWBS> imWBSList) {
		this.imWBSList = imWBSList;
	}

	/**
	 * WBS
	 */
	public static class ImWBS {
		private Long wbsId;
		private String wbsNumber;
		private String wbsName;

		public Long getWbsId() {
			return wbsId;
		}

		public void setWbsId(Long wbsId) {
			this.wbsId = wbsId;
		}

		public void setWbsNumber(String wbsNumber) {
			this.wbsNumber = wbsNumber;
		}

		public void setWbsName(String wbsName) {
			this.wbsName = wbsName;
		}
	}
}
