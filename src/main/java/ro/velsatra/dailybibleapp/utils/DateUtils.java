package ro.velsatra.dailybibleapp.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * dayOfYear is a day of the current year. For example, 60 gives 01/03 in a common year and 29/02
	 * in a leap year.
	 */
	public static String convertDate(int dayOfYear) {
		int year = Utils.getCurrentYear();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		return getDateFormatted(calendar.getTime());
	}

	private static String convertDateStringFormatted(Date date, String format) {
		try {
			if (date != null) {
				DateFormat dateFormat = new SimpleDateFormat(format);
				return dateFormat.format(date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when date is null or when formatting throws.
		return null;
	}

	public static String getDateFormatted(Date date) {
		return convertDateStringFormatted(date, "dd/MM/yyyy");
	}

}
