// Stand-in for the platform's licence service: no licence is installed, so every check is refused.
package kd.bos.license;

public class LicenseServiceHelper {
	/** The result of checking an app's licence: always refused here. */
	public static LicenseCheckResult checkByApp(String appId) {
		return new LicenseCheckResult(false, "No licence for app " + appId + ".");
	}

	public static class LicenseCheckResult {
		private final boolean hasLicense;
		private final String msg;

		LicenseCheckResult(boolean hasLicense, String msg) {
			this.hasLicense = hasLicense;
			this.msg = msg;
		}

		public boolean getHasLicense() {
			return hasLicense;
		}

		public String getMsg() {
			return msg;
		}
	}
}
