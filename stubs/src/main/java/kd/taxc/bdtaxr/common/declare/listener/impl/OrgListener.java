// Stand-in for the tax base module's listener of a declaration page's org field.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

public class OrgListener implements IControlListener {

	public static final String ORG = "org";

	/** An org must be chosen before saving. */
	@Override
	public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
		if (model.getValue(ORG) == null) {
			view.showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "OrgListener_0", "taxc-bdtaxr", new Object[0]));
			return false;
		}
		return true;
	}

	/** A change of the org: this listener's own follow-up, then the page is told, unless the org ended up empty. */
	@Override
	public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
		if (!ORG.equals(args.getProperty().getName())) {
			return;
		}
		afterPropertyChanged(args, handler, view, pageCache, model);
		if (model.getValue(ORG) != null) {
			handler.afterPropertyChanged(args, "propertyChanged");
		}
	}

	/** What a page's org listener does when the org changed; nothing here. */
	public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
	}
}
