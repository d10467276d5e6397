// Stand-in for the tax base module's StringUtil: only what this project calls.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
