// Stand-in for the tax base module's FelService: hands the expression to the Fel engine.
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import com.greenpineyu.fel.FelEngineImpl;

public class FelService {

	public static Object eval(String expression) {
		return new FelEngineImpl().eval(expression);
	}
}
