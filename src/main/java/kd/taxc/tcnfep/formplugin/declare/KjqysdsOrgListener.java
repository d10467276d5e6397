/*
 * After an org change, checks the current org's license for "tcnfep" and resets the draft
 * selection only if the check passes. A null org or a null result does nothing. A true result
 * shows the message, clears org, and leaves the draft field as it is.
 */
package kd.taxc.tcnfep.formplugin.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class KjqysdsOrgListener extends OrgListener {
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject orgDyn = (DynamicObject) model.getValue("org");
        if(orgDyn==null){
            return;
        }
        Long orgId=orgDyn.getLong("id");
        TaxResult<Boolean> licR = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcnfep");
        if(licR.getData()==null){
            return;
        }
        // True counts as a failed check, so the org is cleared and the draft reset below is
        // skipped.
        if(licR.getData()){
            view.showErrorNotification(licR.getMessage());
            model.setValue("org",null);
            return;
        }

        // Both the field and the cached "businessno" are cleared, so a draft picked under the old
        // org has to be chosen again.
        model.setValue("draft_number", null);
        pageCache.remove("businessno");
    }
}
