// Stand-in for the tax base module's TaxResult: only what this project and the other stand-ins use.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

	private boolean success;
	private String message;
	private T data;

	public TaxResult() {
	}

	public TaxResult(boolean success, String message, T data) {
		this.success = success;
		this.message = message;
		this.data = data;
	}

	public static <T> TaxResult<T> success(T data) {
		return new TaxResult<>(true, null, data);
	}

	public static <T> TaxResult<T> fail(String message) {
		return new TaxResult<>(false, message, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
