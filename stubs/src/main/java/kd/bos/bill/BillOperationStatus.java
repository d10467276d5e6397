// Stand-in for the host platform's bill status when shown.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
