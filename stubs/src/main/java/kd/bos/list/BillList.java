// Stand-in for the host platform's list control: the selected rows and the row last clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListSelectedRow currentSelectedRowInfo;

	public BillList(String key) {
		super(key);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return currentSelectedRowInfo;
	}

	public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
		this.currentSelectedRowInfo = currentSelectedRowInfo;
	}
}
