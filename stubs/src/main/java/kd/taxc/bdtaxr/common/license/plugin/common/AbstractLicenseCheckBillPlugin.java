// Stand-in for the tax base module's licence plug-in base of bill forms: the licence service refuses, so the opening is cancelled.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(null, getView().getFormShowParameter().getAppId());
		if (!Boolean.FALSE.equals(result.getData())) {
			e.setCancel(true);
			e.setCancelMessage(result.getMessage());
		}
	}
}
