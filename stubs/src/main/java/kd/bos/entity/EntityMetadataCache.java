// Stand-in for the host platform's metadata cache: entity types built from the JSON metadata.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

	public static synchronized DynamicObjectType getDataEntityType(String entityName) {
		return TYPES.computeIfAbsent(entityName, name -> DynamicObjectType.fromMetadata(name, Metadata.entity(name)));
	}
}
