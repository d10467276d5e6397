// Stand-in for the host platform's event before a form opens: a cancel stops the opening with its message.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private String cancelMessage;

	public PreOpenFormEventArgs(Object source) {
		super(source);
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
