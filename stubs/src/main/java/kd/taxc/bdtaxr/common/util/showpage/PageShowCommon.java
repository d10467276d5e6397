// Stand-in for the tax base module's page opening utility.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PageShowCommon {

	public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> params,
			BillOperationStatus status) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pkId);
		parameter.setBillStatus(status);
		parameter.setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
		if (params != null) {
			parameter.getCustomParams().putAll(params);
		}
		parameter.getOpenStyle().setShowType(showType);
		view.showForm(parameter);
	}

	public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
			Map<String, Object> params, Object owner) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(status);
		if (params != null) {
			parameter.getCustomParams().putAll(params);
		}
		parameter.getOpenStyle().setShowType(showType);
		view.showForm(parameter);
	}
}
