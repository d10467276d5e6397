// Stand-in for the tax base module's DeclareConstant: only what this project calls.
package kd.taxc.bdtaxr.common.constant;

public class DeclareConstant {

	/** Caption suffix of a declared report. */
	public static String getDeclaredDatdCn() {
		return "（已申报）";
	}
}
