// Stand-in for the tax base module's DateUtils: only what this project calls.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** yyyy-MM-dd; null gives null. */
	public static String format(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE).format(date);
	}

	/** Formats with the given pattern (yyyy-MM-dd when none); null gives "". */
	public static String format(Date date, Object dateFormat) {
		if (date == null) {
			return "";
		}
		String pattern = dateFormat == null || dateFormat.toString().trim().isEmpty() ? DATE : dateFormat.toString();
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Parses yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; blank gives null, other text throws IllegalArgumentException. */
	public static Date stringToDate(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		SimpleDateFormat format = new SimpleDateFormat(value.length() > 10 ? DATE_TIME : DATE);
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + text, e);
		}
	}

	public static Date stringToDate2(String text) {
		return stringToDate(text);
	}

	/** 00:00:00.000 of that day; null gives null. */
	public static Date getDayFirst(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** First day of the month, start of day. */
	public static Date getFirstDateOfMonth(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDayFirst(date));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/** Last day of the month, start of day. */
	public static Date getLastDateOfMonth1(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDayFirst(date));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/** start <= date <= end; a null start or end leaves that side open; a null date is never effective. */
	public static boolean isEffectiveDate(Date date, Date start, Date end) {
		if (date == null) {
			return false;
		}
		return (start == null || !date.before(start)) && (end == null || !date.after(end));
	}
}
