// Stand-in for the host platform's field property: only what this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
	private boolean mustInput;

	public FieldProp(String name, String kind, String target, DynamicObjectType itemType, int ordinal) {
		super(name, kind, target, itemType, ordinal);
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}
}
