// Stand-in for the host platform's parameters of a form to show.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Metadata;

public class FormShowParameter {
	private String formId;
	private String caption;
	private Object pkId;
	private OperationStatus status = OperationStatus.ADDNEW;
	private Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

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

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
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

	/** The app of the registered form. */
	public String getAppId() {
		return Metadata.form(formId).getString("app");
	}

	public FormConfig getFormConfig() {
		return new FormConfig(getAppId());
	}
}
