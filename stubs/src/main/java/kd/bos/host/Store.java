// Stand-in for the host platform's database: rows by entity (or by the table an entity reads), kept in memory.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
	private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
	private static final Map<String, Integer> BILL_NUMBERS = new HashMap<>();
	private static long nextId = 100001L;

	private Store() {
	}

	/** Empties the store. */
	public static synchronized void reset() {
		TABLES.clear();
		BILL_NUMBERS.clear();
		nextId = 100001L;
	}

	public static synchronized long newId() {
		return nextId++;
	}

	private static Map<Long, Map<String, Object>> table(String entity) {
		return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), t -> new LinkedHashMap<>());
	}

	/** A copy of the stored row with that id, as an object of the entity, or null. */
	public static synchronized DynamicObject find(String entity, Object id) {
		if (id == null || String.valueOf(id).trim().isEmpty()) {
			return null;
		}
		Map<String, Object> row = table(entity).get(Long.valueOf(String.valueOf(id).trim()));
		return row == null ? null : DynamicObject.fromRow(EntityMetadataCache.getDataEntityType(entity), row);
	}

	/** Copies of all stored rows of the entity, in the order they were first stored. */
	public static synchronized List<DynamicObject> all(String entity) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<DynamicObject> objects = new ArrayList<>();
		for (Map<String, Object> row : table(entity).values()) {
			objects.add(DynamicObject.fromRow(type, row));
		}
		return objects;
	}

	/** Stores a copy; a new object gets an id, an empty bill number one from the entity's sequence, status A. */
	public static synchronized void save(DynamicObject object) {
		DynamicObjectType type = object.getDynamicObjectType();
		giveIds(object);
		giveBillNumber(object);
		if (type.getProperty("billstatus") != null && isEmpty(object.getRaw("billstatus"))) {
			object.set("billstatus", "A");
		}
		table(type.getName()).put((Long) object.getPkValue(), object.toRow());
	}

	/** An object of a bill entity with an empty bill number gets the next one of the entity's sequence. */
	public static synchronized void giveBillNumber(DynamicObject object) {
		DynamicObjectType type = object.getDynamicObjectType();
		if (type.getProperty("billno") != null && "text".equals(type.getProperty("billno").getKind())
				&& isEmpty(object.getRaw("billno"))) {
			object.set("billno", nextBillNumber(type.getName()));
		}
	}

	private static void giveIds(DynamicObject object) {
		if (object.getPkValue() == null || Long.valueOf(0L).equals(object.getPkValue())) {
			object.set("id", newId());
		}
		for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : object.getDynamicObjectType().getFields()) {
			if ("entry".equals(property.getKind())) {
				for (DynamicObject row : (DynamicObjectCollection) object.get(property.getName())) {
					giveIds(row);
				}
			}
		}
	}

	public static synchronized void delete(String entity, Object id) {
		table(entity).remove(Long.valueOf(String.valueOf(id)));
	}

	private static boolean isEmpty(Object value) {
		return value == null || "".equals(value);
	}

	/** The next number of the entity's sequence, e.g. "WR-000001" for tcnfep_withhold_remit. */
	public static synchronized String nextBillNumber(String entity) {
		StringBuilder prefix = new StringBuilder();
		String[] parts = entity.split("_");
		for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
			prefix.append(Character.toUpperCase(parts[i].charAt(0)));
		}
		int number = BILL_NUMBERS.merge(entity, 1, Integer::sum);
		return String.format("%s-%06d", prefix, number);
	}
}
