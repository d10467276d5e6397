// Stand-in for the tax base module's TemplateTypeConstant: only what this project calls.
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {

	private static final Map<String, String> NSRTYPEMAP = new HashMap<>();

	static {
		NSRTYPEMAP.put("dkdj", "代扣代缴");
		NSRTYPEMAP.put("kjqysds", "扣缴企业所得税");
	}

	/** Declare type to its display name. */
	public static Map<String, String> getNsrtypemap() {
		return Collections.unmodifiableMap(NSRTYPEMAP);
	}
}
