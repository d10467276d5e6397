// Stand-in for the tax base module's control listener of a declaration page: checks a field before save, follows its changes.
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

public interface IControlListener {

	/** False blocks the save; the listener has shown why. */
	boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);

	/** Every change of the page; the listener picks its own field and may call back the handler. */
	void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);
}
