// Stand-in for the host platform's event before a toolbar item click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class BeforeItemClickEvent extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private final String itemKey;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
