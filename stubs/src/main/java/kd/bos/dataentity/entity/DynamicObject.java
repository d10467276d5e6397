// Stand-in for the host platform's data object: values by property of a DynamicObjectType; references are
// kept by id and read back as the stored object of the referenced entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

/**
 * Keeps one object's values in a map by property name, filled with each property's default when
 * the object is made. set converts each value by its property's kind. A reference kept as an id is
 * looked up in the in-memory Store on read, and the found object replaces the id. toRow and
 * fromRow copy values to and from the stored row form, copying dates and recursing into entry
 * rows.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (DynamicProperty property : type.getFields()) {
			values.put(property.getName(), property.defaultValue());
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/** A field, an alias, or a dotted path through references ("payee.country.id"); null past an empty part. */
	public Object get(String key) {
		DynamicProperty property = type.getProperty(key);
		if (property != null) {
			return read(property);
		}
		int dot = key.indexOf('.');
		if (dot > 0 && type.getProperty(key.substring(0, dot)) != null) {
			Object head = get(key.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		throw new IllegalArgumentException("No field " + key + " on " + type.getName());
	}

	private Object read(DynamicProperty property) {
		if ("alias".equals(property.getKind())) {
			return get(property.getTarget());
		}
		Object value = values.get(property.getName());
		if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
			String entity = referencedEntity(property);
			DynamicObject target = entity == null ? null : Store.find(entity, value);
			// When the Store has no row for the id, null is returned but the id stays, so a later
			// read looks it up again.
			if (target != null) {
				values.put(property.getName(), target);
			}
			return target;
		}
		return value;
	}

	/** The entity a reference points to: named by the metadata, or by another field's value (ref:field). */
	public String referencedEntity(DynamicProperty property) {
		if ("refby".equals(property.getKind())) {
			String entity = (String) get(property.getTarget());
			return entity == null || entity.isEmpty() ? null : entity;
		}
		return property.getTarget();
	}

	public void set(String key, Object value) {
		DynamicProperty property = type.getProperty(key);
		if (property == null) {
			throw new IllegalArgumentException("No field " + key + " on " + type.getName());
		}
		if ("alias".equals(property.getKind())) {
			set(property.getTarget(), value);
			return;
		}
		values.put(key, convert(property, value));
	}

	private static Object convert(DynamicProperty property, Object value) {
		switch (property.getKind()) {
		case "text":
		case "combo":
		case "billstatus":
		case "status":
			return value == null ? "" : String.valueOf(value);
		case "decimal":
			// Only null and the empty string become zero; other text that is not a number makes
			// the BigDecimal constructor throw.
			return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
		case "integer":
			return value == null || "".equals(value) ? 0 : new BigDecimal(String.valueOf(value)).intValue();
		case "boolean":
			return value instanceof Boolean ? value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
		case "date":
			return value instanceof String ? parseDate((String) value) : value;
		case "id":
			return value == null || value instanceof Long ? value : Long.valueOf(String.valueOf(value));
		case "ref":
		case "refby":
			if (value == null || value instanceof DynamicObject) {
				return value;
			}
			long id = Long.parseLong(String.valueOf(value));
			// An id of 0 is stored as null, so such a reference reads as empty.
			return id == 0 ? null : id;
		default:
			return value;
		}
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
	}

	public long getLong(String key) {
		Object value = get(key);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return "".equals(value) ? null : new BigDecimal(String.valueOf(value));
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
	}

	public Date getDate(String key) {
		return (Date) get(key);
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	/** The stored value of a field without resolving references (a reference gives its id). */
	public Object getRaw(String key) {
		Object value = values.get(key);
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private static Date parseDate(String text) {
		try {
			return text.trim().isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + text, e);
		}
	}

	/** The stored form of this object: references by id, entries as rows. */
	public Map<String, Object> toRow() {
		Map<String, Object> row = new HashMap<>();
		for (DynamicProperty property : type.getFields()) {
			if ("alias".equals(property.getKind())) {
				continue;
			}
			Object value = getRaw(property.getName());
			if (value instanceof DynamicObjectCollection) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject entry : (DynamicObjectCollection) value) {
					rows.add(entry.toRow());
				}
				value = rows;
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			}
			row.put(property.getName(), value);
		}
		return row;
	}

	/** A new object of the type with the stored values of a row (fields the type lacks are left out). */
	@SuppressWarnings("unchecked")
	public static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row) {
		DynamicObject object = new DynamicObject(type);
		for (DynamicProperty property : type.getFields()) {
			if (!row.containsKey(property.getName()) || "alias".equals(property.getKind())) {
				continue;
			}
			Object value = row.get(property.getName());
			if ("entry".equals(property.getKind())) {
				DynamicObjectCollection entries = new DynamicObjectCollection(property.getItemType());
				for (Map<String, Object> entry : (List<Map<String, Object>>) value) {
					entries.add(fromRow(property.getItemType(), entry));
				}
				value = entries;
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			}
			object.values.put(property.getName(), value);
		}
		return object;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
