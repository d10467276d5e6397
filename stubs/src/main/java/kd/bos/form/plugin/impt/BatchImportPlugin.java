// Stand-in for the host platform's import plug-in base: turns each row into an object of the form's entity and stores it.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchImportPlugin {
	private String entityName;

	/** Called by the host with the entity of the form the import runs on. */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/** Called by the host: beforeSave, then save. */
	public ApiResult importRows(List<ImportBillData> rows, ImportLogger logger) {
		beforeSave(rows, logger);
		return save(rows, logger);
	}

	protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
	}

	protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		for (ImportBillData row : rows) {
			DynamicObject object = new DynamicObject(type);
			for (Map.Entry<String, Object> value : row.getData().entrySet()) {
				String key = value.getKey();
				if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
					object.set(key.substring(0, key.length() - 3), value.getValue());
				} else if (value.getValue() instanceof JSONObject) {
					object.set(key, lookUp(object, type.getProperty(key), (JSONObject) value.getValue()));
				} else {
					object.set(key, value.getValue());
				}
			}
			Store.save(object);
		}
		return new ApiResult();
	}

	/** A reference given as {"billno": ...} or {"number": ...}: the stored row with that number. */
	private static DynamicObject lookUp(DynamicObject object, DynamicProperty property, JSONObject given) {
		String field = given.containsKey("billno") ? "billno" : "number";
		return BusinessDataServiceHelper.loadSingle(object.referencedEntity(property), field,
				new QFilter[] {new QFilter(field, "=", given.getString(field))});
	}
}
