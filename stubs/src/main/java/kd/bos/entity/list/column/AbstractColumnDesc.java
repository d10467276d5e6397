// Stand-in for the host platform's list column.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

public abstract class AbstractColumnDesc implements IListColumn {
	private final String key;

	protected AbstractColumnDesc(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String getListFieldKey() {
		return key;
	}
}
