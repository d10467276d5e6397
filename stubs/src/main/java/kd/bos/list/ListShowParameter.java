// Stand-in for the host platform's parameters of a list to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private boolean lookUp;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}
}
