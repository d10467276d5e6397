// Stand-in for the tax base module's licence plug-in base of bill forms: the licence service refuses, so the opening is cancelled.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		LicenseTaxcV4FromPlugin.cancelUnlicensed(getView(), e);
	}
}
