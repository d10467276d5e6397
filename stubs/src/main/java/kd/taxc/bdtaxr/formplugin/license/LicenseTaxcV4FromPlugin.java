// Stand-in for the tax base module's licence plug-in of list forms: the licence service refuses, so the opening is cancelled.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		cancelUnlicensed(getView(), e);
	}

	/** Cancels the opening with the licence service's message unless the form's app is licensed. */
	public static void cancelUnlicensed(IFormView view, PreOpenFormEventArgs e) {
		TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(null, view.getFormShowParameter().getAppId());
		if (!Boolean.FALSE.equals(result.getData())) {
			e.setCancel(true);
			e.setCancelMessage(result.getMessage());
		}
	}
}
