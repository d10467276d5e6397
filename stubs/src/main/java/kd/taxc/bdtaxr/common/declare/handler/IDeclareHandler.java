// Stand-in for the tax base module's declaration page handler: what the control listeners call back.
package kd.taxc.bdtaxr.common.declare.handler;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDeclareHandler {

	/** Called by a control listener once it has handled a change (changeType "propertyChanged"). */
	void afterPropertyChanged(PropertyChangedArgs args, String changeType);
}
