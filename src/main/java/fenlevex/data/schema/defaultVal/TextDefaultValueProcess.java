/*
 * Returns the rule text itself, unparsed, as the default value for any dataset and row.
 */
package fenlevex.data.schema.defaultVal;

import fenlevex.data.DataSet;
import fenlevex.data.schema.DefaultValue;

public class TextDefaultValueProcess  implements DefaultValue {
	private String defaultValue;

	public void parse(String ruleText) {
		defaultValue = ruleText;
	}

	public Object getValue(DataSet dataset,int seq ){
		return defaultValue;
	}

}
