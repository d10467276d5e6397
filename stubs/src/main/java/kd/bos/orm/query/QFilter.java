// Stand-in for the host platform's query filter: evaluated in memory against stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"or", filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** Whether the object matches this filter and the filters chained to it, taken from left to right. */
	public boolean test(DynamicObject object) {
		boolean result = testOwn(object);
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).test(object);
			result = "and".equals(nest[0]) ? result && other : result || other;
		}
		return result;
	}

	public static boolean testAll(QFilter[] filters, DynamicObject object) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.test(object)) {
				return false;
			}
		}
		return true;
	}

	private boolean testOwn(DynamicObject object) {
		Object left = valueOf(object);
		switch (cp) {
		case "is null":
			return isEmpty(left);
		case "is not null":
			return !isEmpty(left);
		case "=":
			return value == null ? isEmpty(left) : same(left, value);
		case "!=":
		case "<>":
			return value == null ? !isEmpty(left) : !same(left, value);
		case "in":
			return values().stream().anyMatch(v -> same(left, v));
		case "not in":
			return values().stream().noneMatch(v -> same(left, v));
		case "like":
			return left != null && String.valueOf(left).matches(pattern());
		case "not like":
			return left == null || !String.valueOf(left).matches(pattern());
		default:
			int c = compare(left, value);
			switch (cp) {
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			default:
				throw new IllegalArgumentException("Unknown operator " + cp);
			}
		}
	}

	/** The object's value of the property; a reference gives its id, or its number when compared with a text. */
	private Object valueOf(DynamicObject object) {
		Object left = object.get(property);
		if (left instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) left;
			return isText(value) && ref.getDynamicObjectType().getProperty("number") != null ? ref.getString("number") : ref.getPkValue();
		}
		return left;
	}

	private List<Object> values() {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Arrays.asList(value);
	}

	/**
	 * In this stub only % acts as a wildcard and every other character, _ included, must match
	 * itself, whereas SQL LIKE also lets _ stand for any one character.
	 */
	private String pattern() {
		String[] parts = String.valueOf(value).split("%", -1);
		StringBuilder regex = new StringBuilder("(?s)");
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(parts[i]));
		}
		return regex.toString();
	}

	private static boolean isText(Object value) {
		return value instanceof String && !((String) value).trim().matches("-?\\d+");
	}

	private static boolean isEmpty(Object value) {
		return value == null || "".equals(value);
	}

	private static boolean same(Object left, Object right) {
		if (left == null) {
			// an empty reference counts as 0
			return right instanceof Number && ((Number) right).longValue() == 0L || "".equals(right);
		}
		return compare(left, right) == 0;
	}

	private static int compare(Object left, Object right) {
		if (left == null || right == null) {
			return left == right ? 0 : left == null ? -1 : 1;
		}
		if (left instanceof Date || right instanceof Date) {
			return Long.compare(time(left), time(right));
		}
		BigDecimal l = number(left);
		BigDecimal r = number(right);
		if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
			return l.compareTo(r);
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return Boolean.compare(bool(left), bool(right));
		}
		return String.valueOf(left).compareTo(String.valueOf(right));
	}

	private static BigDecimal number(Object value) {
		try {
			return value instanceof Number || value instanceof String ? new BigDecimal(String.valueOf(value).trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean bool(Object value) {
		return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
	}

	private static long time(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(value)).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + value, e);
		}
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
	}
}
