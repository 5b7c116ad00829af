package fenlevex.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Number formatting and checking.
 */
public class NumericUtil
{
	/**
	 * @param pattern a DecimalFormat pattern, e.g. "#,##0.000"
	 */
	public static String format(double value, String pattern)
	{
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * @return true when the text is a decimal number such as "12", "-3.5" or "1e3"
	 */
	public static boolean isNumber(String text)
	{
		if (text == null)
		{
			return false;
		}
		try
		{
			new BigDecimal(text.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
