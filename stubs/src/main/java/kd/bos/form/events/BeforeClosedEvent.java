// Stand-in for the host platform's event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private boolean checkDataChange = true;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCheckDataChange() {
		return checkDataChange;
	}

	public void setCheckDataChange(boolean checkDataChange) {
		this.checkDataChange = checkDataChange;
	}
}
