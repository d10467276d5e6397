// Stand-in for the host platform's event formatting one list cell: its source is the column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObject rowData;
	private transient Object formatValue;

	public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
		super(column);
		this.rowData = rowData;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}
}
