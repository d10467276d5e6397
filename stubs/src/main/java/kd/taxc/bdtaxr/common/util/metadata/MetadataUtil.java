// Stand-in for the tax base module's metadata utility.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

	/** All field names of the entity but its entries, comma separated. */
	public static String getAllFieldToQuery(String entityName) {
		StringJoiner fields = new StringJoiner(",");
		for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityName).getFields()) {
			if (!"entry".equals(property.getKind())) {
				fields.add(property.getName());
			}
		}
		return fields.toString();
	}
}
