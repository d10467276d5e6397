// Stand-in for the host platform's save service: stores copies in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject object : dataEntities) {
			Store.save(object);
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		Store.save(dataEntity);
	}
}
