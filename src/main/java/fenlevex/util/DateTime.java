package fenlevex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time text in SimpleDateFormat patterns, in the default time zone.
 */
public class DateTime
{
	/**
	 * @return the current time in the pattern
	 */
	public static String getFormatString(String pattern)
	{
		return getString(new Date(), pattern);
	}

	public static String getString(long millis, String pattern)
	{
		return getString(new Date(millis), pattern);
	}

	public static String getString(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * @return the time of the text in milliseconds
	 * @throws IllegalArgumentException when the text does not match the pattern
	 */
	public static long getTime(String text, String pattern)
	{
		try
		{
			return new SimpleDateFormat(pattern).parse(text).getTime();
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("<f:DateTime> '" + text + "' does not match " + pattern, e);
		}
	}

	/**
	 * @return the current time as "yyyy-MM-dd HH:mm:ss.SSS"
	 */
	public static String getTimeStampString()
	{
		return getFormatString("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * @return today plus the given years, months and days, in the pattern
	 */
	public static String getAdjustDateString(int year, int month, int day, String pattern)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, year);
		cal.add(Calendar.MONTH, month);
		cal.add(Calendar.DATE, day);
		return getString(cal.getTime(), pattern);
	}
}
