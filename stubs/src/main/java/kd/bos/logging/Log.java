// Stand-in for the host platform's log: messages go to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		System.err.println(name + ": " + message);
	}

	public void error(Throwable throwable) {
		System.err.println(name + ": " + throwable);
	}
}
