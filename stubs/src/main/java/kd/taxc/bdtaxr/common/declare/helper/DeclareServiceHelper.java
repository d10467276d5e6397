// Stand-in for the tax base module's declaration service: new declaration ids and numbers.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.host.Store;

public class DeclareServiceHelper {

	public static Long generateSBBId(String entityName) {
		return Store.newId();
	}

	public static String generateSBBNo(String entityName) {
		return Store.nextBillNumber(entityName);
	}
}
