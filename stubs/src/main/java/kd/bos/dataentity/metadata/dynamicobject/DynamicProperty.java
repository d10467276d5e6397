// Stand-in for the host platform's entity property: one field of a DynamicObjectType, read from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	/** text, decimal, integer, boolean, date, combo, billstatus, status, ref, entry, alias, id, raw */
	private final String kind;
	private final String name;
	private final int ordinal;
	/** the referenced entity (ref), the field naming it (ref:field), the aliased field or nothing */
	private final String target;
	private final DynamicObjectType itemType;

	public DynamicProperty(String name, String kind, String target, DynamicObjectType itemType, int ordinal) {
		this.name = name;
		this.kind = kind;
		this.target = target;
		this.itemType = itemType;
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getKind() {
		return kind;
	}

	public String getTarget() {
		return target;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public boolean isRef() {
		return "ref".equals(kind) || "refby".equals(kind);
	}

	public Object defaultValue() {
		switch (kind) {
		case "text":
		case "combo":
		case "billstatus":
		case "status":
			return "";
		case "decimal":
			return BigDecimal.ZERO;
		case "integer":
			return 0;
		case "boolean":
			return Boolean.FALSE;
		case "entry":
			return new DynamicObjectCollection(itemType);
		default:
			return null;
		}
	}
}
