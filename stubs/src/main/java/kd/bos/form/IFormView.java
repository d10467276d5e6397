// Stand-in for the host platform's form view: what the plug-ins call on it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
	IDataModel getModel();

	IPageCache getPageCache();

	<T> T getControl(String key);

	FormShowParameter getFormShowParameter();

	void showErrorNotification(String message);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showForm(FormShowParameter parameter);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

	void showOperationResult(OperationResult result);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void close();
}
