/*
 * Ties the "draft_number" field to the page cache and blocks actions until a draft number is
 * cached. Choosing a record caches its id under "taxsourceid" and its number under "businessno",
 * then notifies the declare handler. Clearing the field only removes "businessno".
 * checkControlValue reads that key, so it fails until a record is picked again, except when the
 * cached datatype is "2". Unlike the "daftnumber" variant, no period dates are copied into the
 * model.
 */
package kd.taxc.tcnfep.formplugin.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class DraftNumberListener implements IControlListener {
    public static final String DRAFT_NUMBER = "draft_number";
    public static final String CACHE_KEY_TAXSOURCEID = "taxsourceid";

    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // A cached datatype of "2" passes the check at once, with no draft number needed.
        String datatype=pageCache.get("datatype");
        if("2".equals(datatype)){
           return true;
        }
        // Read from the cache, which only propertyChanged fills, not from the model field.
        String draftNumber = pageCache.get("businessno");
        if(EmptyCheckUtils.isEmpty(draftNumber)){
            view.showErrorNotification(ResManager.loadKDString("请先选择底稿编号。", "DraftNumberListener_0", "taxc-tcnfep", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if (DRAFT_NUMBER.equals(name)) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            // A null new value means the field was cleared; "taxsourceid" is left in the cache.
            if (null == newValue) {
                pageCache.remove("businessno");
                return;
            }
            pageCache.put(CACHE_KEY_TAXSOURCEID, ((DynamicObject) newValue).getString("id"));
            pageCache.put("businessno", ((DynamicObject) newValue).getString("number"));
            // The handler is notified only for a non-null record, after both cache entries are
            // set.
            handler.afterPropertyChanged(args, "propertyChanged");
        }
    }
}
