// Stand-in for the tax base module's init params of a declaration template: the request's own values.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {

	/** A new map with the request's org id, period, template type and id (null when absent). */
	public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
		Map<String, String> param = new HashMap<>();
		param.put("orgid", requestModel.getOrgId());
		param.put("skssqq", requestModel.getSkssqq());
		param.put("skssqz", requestModel.getSkssqz());
		param.put("templatetype", requestModel.getTemplateType());
		param.put("id", requestModel.getId() == null ? null : String.valueOf(requestModel.getId()));
		return param;
	}
}
