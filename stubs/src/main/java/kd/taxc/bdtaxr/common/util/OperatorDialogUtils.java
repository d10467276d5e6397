// Stand-in for the tax base module's OperatorDialogUtils: only what this project calls.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

public class OperatorDialogUtils {

	/** Each entry: templateType, formKey, operationName, message, orgId. */
	private static final List<String[]> LOGS = new ArrayList<>();

	public static void operateDialog(String templateType, String formKey, String operationName, String message, Long orgId) {
		LOGS.add(new String[] {templateType, formKey, operationName, message, String.valueOf(orgId)});
	}

	public static List<String[]> getLogs() {
		return LOGS;
	}
}
