/*
 * Decrypts values whose key name starts with "secure." with AES, using the FENLEVEX_ENC_KEY
 * property read when the data set is set; other values pass through unchanged.
 */
package fenlevex;

import fenlevex.data.XmlDataSet;
import fenlevex.util.SecurityUtil;

public class ConfigPropertyDecoder {
	private XmlDataSet xds;
	private String masterKey;
	public void setConfigXmlDataSet(XmlDataSet xds){
		this.xds = xds;
		this.masterKey = xds.getText("/config/properties/property[@name='FENLEVEX_ENC_KEY']/@value");
	}
	
	public String decode(String keyName, String value){
		if(keyName.indexOf("secure.")==0){
			return SecurityUtil.decryptAES(masterKey, value);
		}
		return value;
	}
	
}
