// Stand-in for the host platform's string utility: only what this project calls.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotBlank(String text) {
		return text != null && !text.trim().isEmpty();
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String trimToEmpty(String text) {
		return text == null ? "" : text.trim();
	}
}
