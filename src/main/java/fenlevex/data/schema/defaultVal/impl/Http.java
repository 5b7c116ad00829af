/*
 * Static helpers that read request data stored in the current ThreadSession, so rules can default
 * a field to the client address or a session attribute.
 */
package fenlevex.data.schema.defaultVal.impl;

import fenlevex.service.session.ThreadSession;
import fenlevex.util.BeanUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpSession;

public class Http {
	public static String getClientIp(){
		String clientIp = (String)ThreadSession.getInstance().getAttribute("ID:clientIp");
		// Without a recorded client address, the local host's address is returned instead, or the
		// loopback text if the host cannot be resolved.
		if( clientIp == null ){
			try {
				InetAddress ownIP=InetAddress.getLocalHost();
				return ownIP.getHostAddress();
			} catch (UnknownHostException ue) {
				return "127.0.0.1";
			}

		}
		return clientIp;
	}
	
	public static String session(String attrName){
		return session(attrName,null,"");
	}
	public static String session(String attrName, String defaultValue){
		return session(attrName,null,defaultValue);
	}
	/**
	 * Returns defaultValue when there is no session, no attribute, no property value, or any
	 * exception. propertyName, when given, is read from the attribute through BeanUtil.
	 */
	public static String session(String attrName,String propertyName,String defaultValue){
		HttpSession session = (HttpSession)ThreadSession.getInstance().getAttribute("ID:session");
		try{
			if( session == null )
				return defaultValue;
			
			Object value = session.getAttribute(attrName);
			if( value == null )
				return defaultValue;
			
			if( propertyName != null )
				value = BeanUtil.getProperty(value, propertyName);
			if( value == null )
				return defaultValue;
			
			return value.toString();
		}catch( Exception ite ){
			return defaultValue;
		}
	}
}
