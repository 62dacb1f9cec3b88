// Stand-in for the platform's confirm callback: the plug-in and callback id told when a message box closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
