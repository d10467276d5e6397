// Stand-in for the host platform's selected list row.
package kd.bos.entity.datamodel;

/**
 * Holds the three values given at construction, unchanged.
 */
public class ListSelectedRow {
	private final Object primaryKeyValue;
	private final String billNo;
	private final Object mainOrgId;

	public ListSelectedRow(Object primaryKeyValue, String billNo, Object mainOrgId) {
		this.primaryKeyValue = primaryKeyValue;
		this.billNo = billNo;
		this.mainOrgId = mainOrgId;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public Object getMainOrgId() {
		return mainOrgId;
	}
}
