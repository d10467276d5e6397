// Stand-in for the tax base module's BigDecimalUtil: only what this project calls.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class BigDecimalUtil {

	/** null and blank give 0; Strings are parsed; Numbers converted. */
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	public static BigDecimal addObject(Object a, Object b) {
		return toBigDecimal(a).add(toBigDecimal(b));
	}

	public static BigDecimal subtractObject(Object a, Object b) {
		return toBigDecimal(a).subtract(toBigDecimal(b));
	}

	public static BigDecimal multiplyObject(Object a, Object b, int scale) {
		return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
	}

	/** mode is a BigDecimal rounding mode number (4 = ROUND_HALF_UP). */
	public static BigDecimal multiplyObject(Object a, Object b, int scale, int mode) {
		return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(mode));
	}
}
