// Stand-in for the host platform's entity type: the fields of one entity, read from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;

/**
 * Builds an entity's properties from its JSON metadata, starting with id, so each property's
 * ordinal is its insertion position. A nested object becomes an entry with its own type. Any text
 * that is not a known kind or prefix is taken as the name of a referenced entity.
 */
public class DynamicObjectType {
	private static final String BILL_STATUS_ITEMS = "A=暂存;B=已提交;C=已审核";
	private final String name;
	private final String table;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name, String table) {
		this.name = name;
		this.table = table == null ? name : table;
		addProperty("id", "id", null, null);
	}

	/** Builds a type from its metadata: {"table": ..., "fields": {...}}. */
	public static DynamicObjectType fromMetadata(String name, JSONObject entity) {
		DynamicObjectType type = new DynamicObjectType(name, entity.getString("table"));
		type.addFields(entity.getJSONObject("fields"));
		return type;
	}

	private void addFields(JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			Object spec = field.getValue();
			if (spec instanceof JSONObject) {
				DynamicObjectType item = new DynamicObjectType(name + "." + field.getKey(), null);
				item.addFields((JSONObject) spec);
				addProperty(field.getKey(), "entry", null, item);
				continue;
			}
			String text = String.valueOf(spec);
			switch (text) {
			case "text":
			case "decimal":
			case "integer":
			case "boolean":
			case "date":
			case "combo":
				addProperty(field.getKey(), text, null, null);
				break;
			case "billstatus":
				properties.put(field.getKey(), new BillStatusProp(field.getKey(), "billstatus", BILL_STATUS_ITEMS, properties.size()));
				break;
			default:
				if (text.startsWith("status:")) {
					properties.put(field.getKey(), new BillStatusProp(field.getKey(), "status", text.substring(7), properties.size()));
				} else if (text.startsWith("alias:")) {
					addProperty(field.getKey(), "alias", text.substring(6), null);
				} else if (text.startsWith("ref:")) {
					addProperty(field.getKey(), "refby", text.substring(4), null);
				} else {
					addProperty(field.getKey(), "ref", text, null);
				}
			}
		}
	}

	public DynamicProperty addProperty(String key, String kind, String target, DynamicObjectType itemType) {
		DynamicProperty property = new FieldProp(key, kind, target, itemType, properties.size());
		properties.put(key, property);
		return property;
	}

	public String getName() {
		return name;
	}

	/** The entity whose stored rows this type reads. */
	public String getTable() {
		return table;
	}

	public DynamicProperty getProperty(String key) {
		return properties.get(key);
	}

	public Map<String, IDataEntityProperty> getProperties() {
		return Collections.<String, IDataEntityProperty>unmodifiableMap(properties);
	}

	public Iterable<DynamicProperty> getFields() {
		return properties.values();
	}
}
