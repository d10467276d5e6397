/*
 * Guards org changes with a license check for "tcnfep" before the inherited OrgListener handling
 * runs. A null org or a null license result stops silently. A true result shows the result's
 * message and clears org. Only a false result reaches super.propertyChanged. afterPropertyChanged
 * clears "daftnumber" and the cached "businessno", so no draft number carries over to a different
 * org.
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

public class DkdjOrgListener extends OrgListener {
    /**
     * Takes no look at the new org; it always drops the draft field and its cached number.
     */
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        model.setValue("daftnumber", null);
        pageCache.remove("businessno");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject orgDyn = (DynamicObject) model.getValue("org");
        if(orgDyn==null){
            return;
        }
        Long orgId=orgDyn.getLong("id");
        TaxResult<Boolean> licR = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcnfep");
        // A null data value means no decision, so the change is left as it is without any message.
        if(licR.getData()==null){
            return;
        }
        // Here true counts as a failed check, so the org is rejected rather than accepted.
        if(licR.getData()){
            view.showErrorNotification(licR.getMessage());
            model.setValue("org",null);
            return;
        }

        super.propertyChanged(args,handler, view,pageCache,model);
    }
}
