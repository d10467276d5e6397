// Stand-in for the host platform's operation result: success and every error message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<IOperateInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** The message set by the caller, or the error messages one per line. */
	public String getMessage() {
		if (message != null || errors.isEmpty()) {
			return message;
		}
		return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.getProperty("line.separator")));
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addError(String text) {
		errors.add(() -> text);
		success = false;
	}
}
