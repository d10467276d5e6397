// Stand-in for the tax base module's org check: an org without an enabled tax main record is refused.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {

	/** True when the org is refused; the refusal is shown as an error. */
	public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
		TaxResult<?> result = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgId));
		if (!result.isSuccess()) {
			view.showErrorNotification(result.getMessage());
			return true;
		}
		return false;
	}
}
