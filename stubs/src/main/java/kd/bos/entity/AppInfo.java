// Stand-in for the platform's app info: the cloud an app belongs to.
package kd.bos.entity;

public class AppInfo {
	private final String cloudNum;

	public AppInfo(String cloudNum) {
		this.cloudNum = cloudNum;
	}

	public String getCloudNum() {
		return cloudNum;
	}
}
