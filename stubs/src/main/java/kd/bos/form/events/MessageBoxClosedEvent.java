// Stand-in for the platform's message-box-closed event: the confirm's callback id, custom value and the user's answer.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
	private final String callBackId;
	private final String customVaule;
	private final MessageBoxResult result;

	public MessageBoxClosedEvent(String callBackId, String customVaule, MessageBoxResult result) {
		this.callBackId = callBackId;
		this.customVaule = customVaule;
		this.result = result;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public String getCustomVaule() {
		return customVaule;
	}

	public MessageBoxResult getResult() {
		return result;
	}
}
