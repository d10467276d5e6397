// Stand-in for the tax base module's BussinessParamsVo: only what this project and the other stand-ins use.
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;

public class BussinessParamsVo {

	private Map<String, Object> extendParams;

	public BussinessParamsVo() {
	}

	public BussinessParamsVo(Map<String, Object> extendParams) {
		this.extendParams = extendParams;
	}

	public Map<String, Object> getExtendParams() {
		return extendParams;
	}

	public void setExtendParams(Map<String, Object> extendParams) {
		this.extendParams = extendParams;
	}
}
