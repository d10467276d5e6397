// Stand-in for the host platform's user settings: every user has the date format yyyy-MM-dd.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

	public static String getDateFormat(Long userId) {
		return "yyyy-MM-dd";
	}
}
