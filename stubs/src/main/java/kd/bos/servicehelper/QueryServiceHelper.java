// Stand-in for the host platform's read-only query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/** Rows keyed by the selected text ("payee.taxno", or the alias of "contract.id as contractid"); a reference gives its id. */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		List<String[]> columns = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			String[] parts = field.trim().split("(?i)\\s+as\\s+");
			columns.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
		}
		DynamicObjectType rowType = new DynamicObjectType(entityName, null);
		for (String[] column : columns) {
			if (rowType.getProperty(column[1]) == null) {
				rowType.addProperty(column[1], "raw", null, null);
			}
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (DynamicObject object : BusinessDataServiceHelper.matches(entityName, filters)) {
			DynamicObject row = rows.addNew();
			for (String[] column : columns) {
				Object value = object.get(column[0]);
				if (value instanceof DynamicObject) {
					value = ((DynamicObject) value).getPkValue();
				} else if (value == null && isReference(type, column[0])) {
					value = 0L;
				}
				row.set(column[1], value);
			}
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !BusinessDataServiceHelper.matches(entityName, filters).isEmpty();
	}

	private static boolean isReference(DynamicObjectType type, String path) {
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			DynamicProperty property = type == null ? null : type.getProperty(parts[i]);
			if (property == null || i == parts.length - 1) {
				return property != null && property.isRef() || "id".equals(parts[i]);
			}
			type = "ref".equals(property.getKind()) ? EntityMetadataCache.getDataEntityType(property.getTarget()) : null;
		}
		return false;
	}

}
