/*
 * Form plugin that runs the inherited license check in preOpenForm only while checkLicense is
 * true; checkLicense returns the flag from TcnfepLicenseConstant, which is fixed at true.
 */
package kd.taxc.tcnfep.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;
import kd.taxc.tcnfep.common.constant.TcnfepLicenseConstant;

public class TcnfepLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if(checkLicense()){
            super.preOpenForm(e);
        }
    }

    public static Boolean checkLicense(){
        return TcnfepLicenseConstant.isCheckoutLicense();
    }
}
