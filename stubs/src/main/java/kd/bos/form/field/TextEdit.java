// Stand-in for the host platform's text field control: its click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
	private final List<ClickListener> listeners = new ArrayList<>();

	public TextEdit(String key) {
		super(key);
	}

	public void addClickListener(ClickListener listener) {
		listeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return listeners;
	}
}
