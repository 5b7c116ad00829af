/*
 * Date, counter, size and host helpers called from default value rules. The static helpers are
 * called without an instance. The instance helpers run on the single object
 * JavaDefaultValueProcess creates for a rule.
 */
package fenlevex.data.schema.defaultVal.impl;

import fenlevex.data.DataSet;
import fenlevex.util.BeanUtil;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Objects;

public class Util {
	private static String macAddress;
	private static String macDelimiter;

	public static String today(int year, int month, int day) {
		return DateTime.getAdjustDateString(year, month, day, "yyyyMMdd");
	}

	public static String today(int year, int month, int day, String format) {
		return DateTime.getAdjustDateString(year, month, day, format);
	}

	public static String today(String format) {
		return DateTime.getFormatString(format);
	}

	public static String now(String maxTimeTxt) {
		return now(maxTimeTxt, "HHmmss");
	}

	/**
	 * Caps the current time. With maxTimeTxt 180000 and a current time of 193000, it returns
	 * 180000. A cap of zero or less disables the cap. The format must produce digits only, because
	 * the time is parsed as an int.
	 */
	public static String now(String maxTimeTxt, String format) {
		String time = DateTime.getString(new Date(), format);
		int maxTime = Integer.parseInt(maxTimeTxt);
		if (maxTime > 0 && Integer.parseInt(time) > maxTime) {
			return maxTimeTxt;
		}
		return time;
	}

	public static String sequence(Object seq) {
		return seq.toString();
	}

	public int size(String val) {
		if (StringUtil.hasLength(val)) {
			return val.length();
		}
		return 0;
	}

	public int length(DataSet ds) {
		return ds.getMaxDataSize();
	}

	public int length(DataSet ds, String fieldName) {
		return ds.getCount(fieldName);
	}

	/**
	 * Reads fieldName without a row index and measures its text. Null or empty text counts as 0.
	 */
	public int sizeOfTextValue(DataSet ds, String fieldName) {
		String val = Objects.toString(ds.get(fieldName), null);
		if (StringUtil.hasLength(val)) {
			return val.length();
		}
		return 0;
	}

	public String text(Object obj) {
		return obj.toString();
	}

	/**
	 * Parses the text form of seq, so with this.seq and an adjust of 1, row 0 becomes 1.
	 */
	public static int sequence(Object seq, int adjust) {
		int val = Integer.parseInt(seq.toString());
		return val + adjust;
	}



	/**
	 * Caches the hexadecimal address of the interface bound to the local host address, together
	 * with the delimiter used. A call with a different delimiter rebuilds both. For example, bytes
	 * 0A and 1B with '-' give 0A-1B.
	 */
	public static String macAddress(String delimiter) throws Exception{
		if( macAddress != null && Objects.equals(delimiter, macDelimiter) ){
			return macAddress;
		}
		InetAddress addr =  InetAddress.getLocalHost();

		String ip = addr.getHostAddress();
		String hostname = addr.getHostName();

		NetworkInterface ni = NetworkInterface.getByInetAddress(addr);

		byte[] mac = (byte[])BeanUtil.getProperty(ni, "hardwareAddress");

		StringBuffer macAddr = new StringBuffer();
		for( int i=0; i < mac.length ; i++){
			macAddr.append(String.format("%02X%s",mac[i],  (i<(mac.length-1))? delimiter:""));
		}
		macAddress = macAddr.toString();
		macDelimiter = delimiter;
		return macAddress;
	}
	public static String macAddress() throws Exception{
		return macAddress("");
	}

}
