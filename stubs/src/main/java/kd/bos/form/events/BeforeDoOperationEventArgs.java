// Stand-in for the host platform's event before an operation: its source is the FormOperate.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRowCollection listSelectedData;

	public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
		super(source);
		this.listSelectedData = listSelectedData;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}
}
