/*
 * Adapts the OWASP ESAPI library to WebSecurityManager and WebSecurityEncoder. The constructor
 * points ESAPI at the framework's security config directory when ESAPI.properties exists there,
 * then caches ESAPI's validator and encoder. getSecurityRequest wraps each request in
 * FenlevexSecurityRequest unless its path matches the skip pattern, and getSecurityResponse always
 * wraps the response; both wrappers receive passMode. The encoding, validation and encryption
 * methods delegate to ESAPI and turn its checked exceptions into SecurityException or
 * IllegalArgumentException.
 */
package fenlevex.security.impl;

import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.security.SecurityException;
import fenlevex.security.WebSecurityEncoder;
import fenlevex.security.WebSecurityManager;
import fenlevex.util.Base64;
import fenlevex.util.StringUtil;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Validator;
import org.owasp.esapi.crypto.CipherText;
import org.owasp.esapi.crypto.PlainText;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.EncryptionException;

public class EsapiSecurityManager implements WebSecurityManager,WebSecurityEncoder{
	
    protected Validator validator;
    protected Encoder encoder ;
    
    /**
     * Kept as given; matching uses the compiled skipUrlPattern.
     */
    protected String skipUrlRegExp;
    
    protected Pattern skipUrlPattern;
    
    /**
     * Stays null unless a non-blank expression is set; handed to each FenlevexSecurityRequest.
     */
    protected Pattern skipParamNamePattern = null;
    
    /**
     * Copied into each wrapper when it is created, so a later change affects only wrappers made
     * afterwards.
     */
    protected boolean passMode = false;
    
    public EsapiSecurityManager(){
		// E.g. a config home of /opt/conf on Unix gives /opt/conf/security.
		String propertyHome = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") +
		System.getProperty("file.separator") + "security" ;

        SmartFile sf = new SmartFile(propertyHome, "ESAPI.properties");
        
        if(sf.exists()){
            Logger.info.println("<f:EsapiSecurityManager> set homeDir [org.owasp.esapi.resources]"+ propertyHome);
            // Set before the ESAPI.validator() and ESAPI.encoder() calls below.
            System.setProperty("org.owasp.esapi.resources", propertyHome);
        }else{
            Logger.info.println("<f:EsapiSecurityManager> set DEFAULT homeDir [org.owasp.esapi.resources]");
        }
        validator = ESAPI.validator();
        encoder = ESAPI.encoder();
    }
    
    public void setPassMode(boolean passMode){
        this.passMode = passMode;
    }
    
	public void setSkipUrlRegExp(String skipUrlRegExp){
	    // A null or blank value keeps any earlier pattern; an invalid expression makes
	    // Pattern.compile throw PatternSyntaxException.
	    if(StringUtil.hasText(skipUrlRegExp)){
		    Logger.info.println("<f:EsapiSecurityManager> skipUrlRegExp:"+skipUrlRegExp);
		    this.skipUrlRegExp = skipUrlRegExp;
		    skipUrlPattern = Pattern.compile(skipUrlRegExp);
	    }
	}
	
	public void setSkipParameterNameRegExp(String paramNameRegExp){
        if(StringUtil.hasText(paramNameRegExp)){
	        Logger.info.println("<f:EsapiSecurityManager> skipParameterNameRegExp:"+paramNameRegExp);
	        skipParamNamePattern =  Pattern.compile(paramNameRegExp);
        }
    }
    
    /**
     * Gets the full url.
     * 
     * @param request
     *            object with the url
     * @return StringBuffer with the request URI and query string
     */
    public static StringBuffer getFullUrl(HttpServletRequest request) {
        // The URI leaves out scheme and host, e.g. path /app/list with query a=1 gives
        // "/app/list?a=1".
        StringBuffer url = new StringBuffer(request.getRequestURI());
        if (request.getQueryString() != null) {
            url.append('?');
            url.append(request.getQueryString());
        }
        return url;
    }
    
	@Override
	public HttpServletRequest getSecurityRequest(HttpServletRequest req,
			HttpServletResponse resp) {
	    
	    if(skipUrlPattern!=null){
	        String url =req.getRequestURI();
	        String contextName = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
	        // The context name is cut off by its length, e.g. context "/app" and URI "/app/api/x"
	        // leave "/api/x" for matching.
	        if(contextName.length()>0) url = url.substring(contextName.length());
	        // find() matches anywhere in the path; an expression needs ^ to match only a prefix.
	        if(skipUrlPattern.matcher(url).find()){
	            return req;
	        }
	    }
		// Only wrapped requests get this attribute; skipped ones return above without it.
		req.setAttribute("secure.request","true");
		FenlevexSecurityRequest sreq =  new FenlevexSecurityRequest(req,skipParamNamePattern);
		sreq.setPassMode(passMode);
		return sreq;
	}

	@Override
	public HttpServletResponse getSecurityResponse(HttpServletRequest req,
			HttpServletResponse resp) {
		FenlevexSecurityWrapperResponse sresp = new FenlevexSecurityWrapperResponse(resp);
		sresp.setPassMode(passMode);
		return sresp;
	}

	@Override
	public String decodeForHTML(String txt) {
		return encoder.decodeForHTML(txt);
	}

	@Override
	public boolean isValidFileName(String inputFileName) {
		// "checkFileName" is the context label ESAPI uses in its messages; true allows a null or
		// empty name.
		return validator.isValidFileName("checkFileName", inputFileName, true);
	}

	@Override
	public String encrypt(String input) throws SecurityException {
		try{
			CipherText ciphertext = ESAPI.encryptor().encrypt(new PlainText(input));
			// The portable serialized form carries what ESAPI needs to rebuild the CipherText, and
			// Base64 turns it into text that decrypt accepts.
			byte[]b = ciphertext.asPortableSerializedByteArray();
			return new String(Base64.encode(b));
		}catch (EncryptionException ee){
			throw new SecurityException(ee);
		}
	}

	@Override
	public String decrypt(String input) throws SecurityException {
		try{
			// Reverses encrypt step by step: Base64 text to portable bytes, bytes to CipherText,
			// then ESAPI decryption.
			byte[] b = Base64.decode( input.toCharArray()  );
			CipherText restoredCipherText = CipherText.fromPortableSerializedBytes( b );
			PlainText plainText = ESAPI.encryptor().decrypt(restoredCipherText);
			return plainText.toString();
		}catch (EncryptionException ee){
			throw new SecurityException(ee);
		}
	}

	@Override
	public String getValidSafeHTML(String text, int maxLength,
			boolean allowNull) throws SecurityException {
		try{
			return validator.getValidSafeHTML("safeHtml", text, maxLength, allowNull);
		}catch (Exception e){
			throw new SecurityException(e);
		}
	}

    @Override
    public String encodeForHTML(String value) {
        return encoder.encodeForHTML(value);
    }

    @Override
    public String encodeForHTMLAttribute(String value) {
        return encoder.encodeForHTMLAttribute(value);
    }

    @Override
    public String encodeForJavaScript(String value) {
        return encoder.encodeForJavaScript(value);
    }

    @Override
    public String encodeForCSS(String value) {
        return encoder.encodeForCSS(value);
    }

    @Override
    public String encodeForURL(String value) {
        try{
            return encoder.encodeForURL(value);
        }catch (EncodingException ee){
            // This method declares no checked exception, so ESAPI's checked EncodingException is
            // rethrown unchecked.
            throw new IllegalArgumentException(ee);
        }
    }


}
