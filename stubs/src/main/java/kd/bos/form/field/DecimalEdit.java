// Stand-in for the host platform's decimal field control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

	public DecimalEdit(String key) {
		super(key);
	}
}
