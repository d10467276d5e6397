// Stand-in for the host platform's list hyperlink click.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private final String fieldName;

	public HyperLinkClickArgs(HyperLinkClickEvent event, String fieldName) {
		super(event);
		this.fieldName = fieldName;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return (HyperLinkClickEvent) getSource();
	}

	public String getFieldName() {
		return fieldName;
	}
}
