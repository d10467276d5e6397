// Stand-in for the host platform's parameters of a bill to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private BillOperationStatus billStatus;

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}
}
