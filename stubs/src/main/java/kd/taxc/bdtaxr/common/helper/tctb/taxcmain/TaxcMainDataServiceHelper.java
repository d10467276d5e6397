// Stand-in for the tax base module's tax main org service: reads the tctb_taxc_main rows of the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

	/** Succeeds when the org has an enabled tax main record. */
	public static TaxResult<DynamicObject> isTaxcMainByOrgId(long orgId) {
		DynamicObject main = queryTaxcMainByOrgId(orgId).getData();
		return main != null && main.getBoolean("enable") ? TaxResult.success(main) : TaxResult.fail("该组织不是启用的税务组织。");
	}

	/** The org's tax main record, or null data. */
	public static TaxResult<DynamicObject> queryTaxcMainByOrgId(long orgId) {
		return TaxResult.success(BusinessDataServiceHelper.loadSingle("tctb_taxc_main", "id,org,enable,actualaddress",
				new QFilter[] {new QFilter("org", "=", orgId)}));
	}
}
