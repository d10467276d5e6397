// Stand-in for the host platform's data service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** Copies of the stored objects of the entity that match every filter. */
	static List<DynamicObject> matches(String entityName, QFilter[] filters) {
		List<DynamicObject> matches = new ArrayList<>();
		for (DynamicObject object : Store.all(entityName)) {
			if (QFilter.testAll(filters, object)) {
				matches.add(object);
			}
		}
		return matches;
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return matches(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.find(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.find(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> matches = matches(entityName, filters);
		return matches.isEmpty() ? null : matches.get(0);
	}
}
