// Stand-in for the tax base module's DeclareRequestModel: a plain bean with what this project and the other stand-ins use.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {

	private Long id;
	private String orgId;
	/** Period start, yyyy-MM-dd. */
	private String skssqq;
	/** Period end, yyyy-MM-dd. */
	private String skssqz;
	private String templateType;
	private boolean refresh;
	private Map<String, String> businessValues = new HashMap<>();
	/** null until set. */
	private Map<String, Object> extendParams;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getSkssqq() {
		return skssqq;
	}

	public void setSkssqq(String skssqq) {
		this.skssqq = skssqq;
	}

	public String getSkssqz() {
		return skssqz;
	}

	public void setSkssqz(String skssqz) {
		this.skssqz = skssqz;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public boolean getRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public Map<String, String> getBusinessValues() {
		return businessValues;
	}

	public void setBusinessValues(Map<String, String> businessValues) {
		this.businessValues = businessValues;
	}

	public void addBusinessValue(String key, String value) {
		if (businessValues == null) {
			businessValues = new HashMap<>();
		}
		businessValues.put(key, value);
	}

	public String getBusinessValue(String key) {
		return businessValues == null ? null : businessValues.get(key);
	}

	public Map<String, Object> getExtendParams() {
		return extendParams;
	}

	public void setExtendParams(Map<String, Object> extendParams) {
		this.extendParams = extendParams;
	}
}
