// Stand-in for the host platform's service result.
package kd.bos.entity.api;

public class ApiResult {
	private final boolean success;
	private final Object data;

	public ApiResult(boolean success, Object data) {
		this.success = success;
		this.data = data;
	}

	public boolean getSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}
}
