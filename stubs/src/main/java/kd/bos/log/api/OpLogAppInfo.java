// Stand-in for the platform's operation-log entry: what was done, by whom, on which object, with what outcome.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
	private String bizObjID;
	private String bizAppID;
	private long userID;
	private Date opTime;
	private String opName;
	private String opDescription;
	private String status;

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	/** The operation's key and its display name; the name is what the log shows. */
	public void setOpName(String opKey, MultiLangEnumBridge name) {
		this.opName = name.loadKDString();
	}

	/** The description, with the args put into its %s places. */
	public void setOpDesc(MultiLangEnumBridge description, Object... args) {
		String text = description.loadKDString();
		this.opDescription = args == null || args.length == 0 ? text : String.format(text, args);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public long getUserID() {
		return userID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public String getOpName() {
		return opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public String getStatus() {
		return status;
	}
}
