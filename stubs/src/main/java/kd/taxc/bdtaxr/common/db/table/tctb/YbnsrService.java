// Stand-in for the tax base module's declaration main table service (tcvat_nsrxx).
package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class YbnsrService {

	/** The declaration main record with that id, or null. */
	public static DynamicObject queryYbnsr(String sbbid) {
		return sbbid == null || sbbid.trim().isEmpty() ? null : BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
	}
}
