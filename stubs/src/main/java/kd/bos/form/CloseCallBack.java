// Stand-in for the host platform's callback of a child form: its action id comes back on close.
package kd.bos.form;

public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
