/*
 * Formats values with a DecimalFormat built from the pattern given at construction. String input
 * has its whitespace and commas removed and is parsed as a double, and if that fails the original
 * text is returned unchanged. Integer, Long and Float use the matching numeric overload, and any
 * other type is handed to DecimalFormat as an Object.
 */
package fenlevex.data.schema.format;

import java.text.DecimalFormat;

public class NumberFormatter extends Formatter {
	private static final long serialVersionUID = 1L;	

	private DecimalFormat df;
	
	public NumberFormatter(String formatInfo) throws IllegalArgumentException {
		try {
			this.df = new DecimalFormat();
			this.df.applyPattern(formatInfo);
		} catch (Exception e) {
			throw new IllegalArgumentException("parsing err. "+ e.getMessage() );
		}
	}

	public String format(Object data) throws IllegalArgumentException {
		if(data==null) throw new IllegalArgumentException("data is null");
		
		Class valClass = data.getClass();
		if(valClass==String.class) { 
			try {
				String sv = data.toString();
				sv = sv.replaceAll("\\p{Space}", "");			
				// Removing commas lets grouped text parse, for example " 1,234.5 " becomes
				// "1234.5".
				sv = sv.replaceAll(",", "");			
				return df.format( Double.parseDouble(sv) );
			} catch (Exception e) {
				return data.toString(); 
			}
		}else if (valClass==Integer.class) {
			return this.df.format( ( (Integer)(data)).intValue() );
		} else if (valClass==Long.class) {
			return this.df.format( ( (Long)(data)).longValue() );
		} else if (valClass==Float.class) {
			return this.df.format( ( (Float)(data)).floatValue() );
		} else { 
			return this.df.format(data);
		} 
	}
	
}
