// Stand-in for the host platform's entry rows and query results: a list of DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType itemType;

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** Adds a new row with the type's defaults. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}
}
