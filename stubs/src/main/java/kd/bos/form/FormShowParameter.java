// Stand-in for the platform's form show parameter: the form to open, its caption, custom params, open style and close callback.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private String caption;
	private String appId;
	private Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private final List<String> custPlugins = new ArrayList<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	/** The config of the form to open, from its entity's metadata file; null for an unknown form. */
	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/** Class names of plug-ins added to the opened form. */
	public List<String> getCustPlugins() {
		return custPlugins;
	}

	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}
}
