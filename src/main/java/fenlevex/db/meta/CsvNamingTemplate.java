/*
 * Loads a comma-separated file that maps DB column names to a Java code name and a label, then
 * answers lookups by column name. When a column has no entry or an empty value, the column name
 * itself is returned.
 */
package fenlevex.db.meta;

import fenlevex.Configuration;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * CSVからの読み込み
 */
public class CsvNamingTemplate implements NamingTemplate {
	/**
	 * Keyed by the first CSV field; a later line with the same key replaces the earlier entry.
	 */
	private Map<String, NamingItem> codeMap = new HashMap<String, NamingItem>();

	public void setCsvFilepath(String filepath) throws IOException {
		// The path goes through Configuration.getSystemValue before opening. Each line must yield
		// at least three fields: column, code name, label.
		filepath = Configuration.getSystemValue(filepath);
		SmartFile sf = new SmartFile(filepath);
		BufferedReader br = sf.getBufferedReader();
		try {
			while (br.ready()) {
				String line = br.readLine();
				String[] items = StringUtil.split(line, ",");
				NamingItem ni = new NamingItem();
				ni.setJavaCodeName(items[1]);
				ni.setLabel(items[2]);
				codeMap.put(items[0], ni);
			}
		} finally {
			StreamUtil.closeStream(br);
		}
	}

	public String getLabel(String dbColumnName) {
		NamingItem ni = codeMap.get(dbColumnName);
		String val = null;
		if (ni != null) {
			val = ni.getLabel();
		}
		// Example: a column with no CSV entry, such as AMOUNT, comes back as AMOUNT; an empty
		// label also falls back this way.
		if (!StringUtil.hasLength(val)) {
			val = dbColumnName;
		}
		return val;
	}

	public String getJavaCodeName(String dbColumnName) {
		NamingItem ni = codeMap.get(dbColumnName);
		String val = null;
		if (ni != null) {
			val = ni.getJavaCodeName();
		}
		if (!StringUtil.hasLength(val)) {
			val = dbColumnName;
		}
		return val;
	}

	private final class NamingItem {
		private String label;
		private String javaCodeName;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getJavaCodeName() {
			return javaCodeName;
		}

		public void setJavaCodeName(String javaCodeName) {
			this.javaCodeName = javaCodeName;
		}
	}
}
