// Stand-in for the host platform's data model of a form: one object, with change events to the plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
	Object getValue(String key);

	void setValue(String key, Object value);

	DynamicObject getDataEntity();

	DynamicObjectCollection getEntryEntity(String entryKey);

	IDataEntityProperty getProperty(String key);

	void setDataChanged(boolean changed);
}
