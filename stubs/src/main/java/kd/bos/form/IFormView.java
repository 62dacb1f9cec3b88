// Stand-in for the platform's form view contract: the model, page cache, controls and what the user sees.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	IPageCache getPageCache();

	FormShowParameter getFormShowParameter();

	/** The form's entity. */
	String getEntityId();

	/** The control of that key, or null. */
	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> type);

	void updateView(String key);

	void updateView(String key, int row);

	void updateView(String key, int row, int parentRow);

	void setEnable(Boolean enable, int row, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setVisible(Boolean visible, String... keys);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer duration);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, Integer duration);

	void showErrorNotification(String msg);

	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack);

	void showErrMessage(String msg, String detail);

	void showConfirm(String msg, MessageBoxOptions options);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

	/** A confirm whose buttons may be renamed and whose custom value comes back in the closed event. */
	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
			java.util.Map<Integer, String> btnNameMaps, String customVal);

	void showForm(FormShowParameter parameter);

	void showLoading(kd.bos.dataentity.entity.LocaleString msg);

	void hideLoading();
}
