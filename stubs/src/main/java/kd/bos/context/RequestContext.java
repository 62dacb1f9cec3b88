// Stand-in for the platform's request context: current user, org, account and trace id, set by tests and the example.
package kd.bos.context;

public class RequestContext {
	/**
	 * One context shared by every thread in this stub, unlike the platform, whose request context
	 * is held per thread.
	 */
	private static RequestContext current;
	private long currUserId;
	private long orgId;
	private String accountId = "standin";
	private String traceId = "trace";
	private String loginIP;

	public static synchronized RequestContext get() {
		return current;
	}

	public static synchronized RequestContext getOrCreate() {
		if (current == null) {
			current = new RequestContext();
		}
		return current;
	}

	public static synchronized RequestContext copyAndSet(RequestContext context) {
		RequestContext copy = new RequestContext();
		copy.currUserId = context.currUserId;
		copy.orgId = context.orgId;
		copy.accountId = context.accountId;
		copy.traceId = context.traceId;
		copy.loginIP = context.loginIP;
		current = copy;
		return copy;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}
}
