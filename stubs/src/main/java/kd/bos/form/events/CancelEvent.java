// Stand-in for the host platform's cancellable event.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public CancelEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
