// Stand-in for the host platform's data model: one object of the form's entity; a change is handed to every plug-in.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class HostModel implements IDataModel {
	private final HostView view;
	private final DynamicObject dataEntity;
	private boolean dataChanged;

	public HostModel(HostView view, DynamicObject dataEntity) {
		this.view = view;
		this.dataEntity = dataEntity;
	}

	@Override
	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	/** Stores the value; unless it equals the old one, every plug-in of the view gets propertyChanged. */
	@Override
	public void setValue(String key, Object value) {
		change(dataEntity, key, value);
	}

	/** Sets a field of an entry row, as a user typing into that row. */
	public void setValue(String key, Object value, String entryKey, int row) {
		change(getEntryEntity(entryKey).get(row), key, value);
	}

	private void change(DynamicObject object, String key, Object value) {
		Object oldValue = object.get(key);
		object.set(key, value);
		Object newValue = object.get(key);
		if (same(oldValue, newValue)) {
			return;
		}
		dataChanged = true;
		ChangeData change = new ChangeData(oldValue, newValue);
		view.firePropertyChanged(new PropertyChangedArgs(object.getDynamicObjectType().getProperty(key), new ChangeData[] {change}));
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return dataEntity.getDynamicObjectType().getProperty(key);
	}

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}
}
