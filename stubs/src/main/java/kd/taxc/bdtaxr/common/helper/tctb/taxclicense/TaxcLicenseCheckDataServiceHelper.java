// Stand-in for the tax base module's licence service: it always refuses, whatever the org or app.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

	/** Data TRUE: the org is not licensed for the app, with the message to show. */
	public static TaxResult<Boolean> check(Long orgId, String appCode) {
		return new TaxResult<>(false, "当前组织未获得应用（" + appCode + "）的许可，请联系管理员。", Boolean.TRUE);
	}
}
