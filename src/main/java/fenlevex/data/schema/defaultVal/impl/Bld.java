/*
 * Builds an input dataset from a query-style rule, runs the named interaction through
 * InteractionBean, and returns one field of its output.
 */
package fenlevex.data.schema.defaultVal.impl;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.util.StringUtil;

public class Bld {

	private InteractionBean interact = new InteractionBean();

	public Object execute(String bldInfo, String outputFieldName, DataSet input, int seq)  throws ResourceException{
		//ex EBD_0090004?BANK_CD=:BANK_CD&ORGIN_CD=:ORGAN_CD
		int p = bldInfo.indexOf("?");
		String bldName = bldInfo.substring(0,p);
		String paramTxt = bldInfo.substring(p+1);
		String[] params = StringUtil.split(paramTxt, "&");

		DataSet bldInput = new DataSet();
		for(String param : params ){
			String[] keyVal = StringUtil.split(param, "=");
			// A value starting with ':' names an input field read at row seq. For example,
			// ORGIN_CD=:ORGAN_CD copies input's ORGAN_CD. Other values are passed on as literal
			// text.
			if( keyVal[1].indexOf(":") == 0 ){
				bldInput.put(keyVal[0], input.get(keyVal[1].substring(1),seq));
			}else{
				bldInput.put(keyVal[0], keyVal[1]);
			}
		}
		DataSet output = interact.execute(bldName, bldInput);
		return output.get(outputFieldName);
	}
}
