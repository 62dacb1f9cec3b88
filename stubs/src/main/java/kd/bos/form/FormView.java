// Stand-in for the platform's form view: holds the model, page cache, show parameter and controls, and records what a user would see.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
	/** A message, message box or confirm as shown: its kind ("tip", "success", "error", "message", "errmessage", "confirm"). */
	public static class Shown {
		public final String kind;
		public final String msg;
		public final String detail;
		/** MessageTypes or ConfirmTypes. */
		public final Object type;
		public final MessageBoxOptions options;
		public final Integer duration;
		public final ConfirmCallBackListener callBack;
		/** A confirm's custom value. */
		public String customValue;

		Shown(String kind, String msg, String detail, Object type, MessageBoxOptions options, Integer duration,
				ConfirmCallBackListener callBack) {
			this.kind = kind;
			this.msg = msg;
			this.detail = detail;
			this.type = type;
			this.options = options;
			this.duration = duration;
			this.callBack = callBack;
		}
	}

	private final IDataModel model;
	private final IPageCache pageCache = new kd.bos.mvc.cache.PageCache(java.util.UUID.randomUUID().toString());
	private final FormShowParameter showParameter;
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	/** Messages shown, in order. */
	public final List<Shown> shown = new ArrayList<>();
	/** Enabled state by "key" or "key#row". */
	public final Map<String, Boolean> enabled = new HashMap<>();
	public final Map<String, Boolean> visible = new HashMap<>();
	/** Views updated: "key", "key#row" or "key#row#parentRow". */
	public final List<String> updated = new ArrayList<>();
	public final List<FormShowParameter> formsShown = new ArrayList<>();

	public FormView(IDataModel model, FormShowParameter showParameter) {
		this.model = model;
		this.showParameter = showParameter;
		services.put(IClientViewProxy.class, new ClientViewProxy());
		services.put(IPageCache.class, pageCache);
	}

	public FormView(IDataModel model) {
		this(model, new FormShowParameter());
	}

	/** Puts a control on the form. */
	public FormView addControl(Control control) {
		controls.put(control.getKey(), control);
		return this;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public String getEntityId() {
		return model.getDataEntityType().getName();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public <T> T getService(Class<T> type) {
		return type.cast(services.get(type));
	}

	@Override
	public void updateView(String key) {
		updated.add(key);
	}

	@Override
	public void updateView(String key, int row) {
		updated.add(key + "#" + row);
	}

	@Override
	public void updateView(String key, int row, int parentRow) {
		updated.add(key + "#" + row + "#" + parentRow);
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + row, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	private void show(String kind, String msg, String detail, Object type, MessageBoxOptions options, Integer duration,
			ConfirmCallBackListener callBack) {
		shown.add(new Shown(kind, msg, detail, type, options, duration, callBack));
	}

	@Override
	public void showTipNotification(String msg) {
		show("tip", msg, null, null, null, null, null);
	}

	@Override
	public void showTipNotification(String msg, Integer duration) {
		show("tip", msg, null, null, null, duration, null);
	}

	@Override
	public void showSuccessNotification(String msg) {
		show("success", msg, null, null, null, null, null);
	}

	@Override
	public void showSuccessNotification(String msg, Integer duration) {
		show("success", msg, null, null, null, duration, null);
	}

	@Override
	public void showErrorNotification(String msg) {
		show("error", msg, null, null, null, null, null);
	}

	@Override
	public void showMessage(String msg) {
		show("message", msg, null, null, null, null, null);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		show("message", msg, detail, type, null, null, null);
	}

	@Override
	public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack) {
		show("message", msg, null, type, null, null, callBack);
	}

	@Override
	public void showErrMessage(String msg, String detail) {
		show("errmessage", msg, detail, null, null, null, null);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options) {
		show("confirm", msg, null, null, options, null, null);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		show("confirm", msg, null, null, options, null, callBack);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
		show("confirm", msg, null, type, options, null, callBack);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
		show("confirm", msg, detail, type, options, null, callBack);
	}

	/**
	 * The button names are ignored in this stub, unlike the platform, which shows them on the
	 * confirm's buttons.
	 */
	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
			Map<Integer, String> btnNameMaps, String customVal) {
		show("confirm", msg, detail, type, options, null, callBack);
		shown.get(shown.size() - 1).customValue = customVal;
	}

	/**
	 * The form is only recorded in this stub, unlike the platform, which opens it for the user.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		formsShown.add(parameter);
	}

	/** The loading masks shown, in order. */
	public final List<String> loading = new ArrayList<>();
	/** Whether the last loading mask shown is still up. */
	public boolean loadingUp;

	@Override
	public void showLoading(kd.bos.dataentity.entity.LocaleString msg) {
		loading.add(msg.toString());
		loadingUp = true;
	}

	@Override
	public void hideLoading() {
		loadingUp = false;
	}
}
