// Stand-in for the host platform's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
	Cancel(2), Yes(6), No(7), OK(1);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
