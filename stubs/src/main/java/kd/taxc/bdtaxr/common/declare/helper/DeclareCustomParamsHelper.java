// Stand-in for the tax base module's helper building the custom params that open a declaration page.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareCustomParamsHelper {

	/** The declaration's id (sbbid), org id and period. */
	public static Map<String, Object> buildCustomParams(DynamicObject declareMain) {
		Map<String, Object> params = new HashMap<>();
		params.put("sbbid", String.valueOf(declareMain.getPkValue()));
		params.put("orgid", declareMain.getString("org.id"));
		params.put("skssqq", DateUtils.format(declareMain.getDate("skssqq")));
		params.put("skssqz", DateUtils.format(declareMain.getDate("skssqz")));
		return params;
	}
}
