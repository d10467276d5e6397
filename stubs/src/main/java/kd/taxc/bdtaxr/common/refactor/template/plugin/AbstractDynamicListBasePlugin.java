// Stand-in for the tax base module's data plug-in of a declaration template's dynamic rows.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

	/** The rows of the dynamic row named by the extend param "dynRowNo"; none here. */
	public List<Map<String, Object>> query(BussinessParamsVo params) {
		return new ArrayList<>();
	}
}
