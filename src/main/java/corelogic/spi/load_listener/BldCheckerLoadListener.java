/*
 * Vets a BLD document before it loads and throws a ResourceException when its status is not
 * permitted, when its effective date is still in the future, or when its XML signature fails
 * validation. The ioSchema settings are re-read at the start of every onBeforeLoad, so the three
 * checks always run in that order against the latest configuration.
 */
package corelogic.spi.load_listener;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.data.ResourceException;
import fenlevex.log.Logger;
import fenlevex.util.DateTime;
import fenlevex.xml.XMLReferer;
import fenlevex.xml.XmlDocSignature;

import corelogic.spi.BldLoadListener;
import corelogic.spi.management.BusinessLogicContext;

public class BldCheckerLoadListener implements BldLoadListener {
	private static final String LOG_ID ="<l:BldCheckerLoadListener> ";
	private XmlDocSignature signature;
	/**
	 * Both settings are filled only by loadConfigInfo; a null runBldStatus turns the status check
	 * off.
	 */
	private boolean checkSignature =false;
	private String runBldStatus =null;
	
	public BldCheckerLoadListener() {
		this.signature =XmlDocSignature.getInstance();
	}
	
	private void loadConfigInfo() {
		try {
			Config conf =Configuration.lookup("/resource/corelogic/ioSchema");
			checkSignature =conf.getBoolean("checkSignature");
			runBldStatus   =conf.getString("runBldStatus");
			// An empty status list is treated like an absent one, so the status check is skipped.
			if(runBldStatus != null && runBldStatus.length()==0) {
				runBldStatus = null;
			}
		} catch(Exception ce) {
			// Failures are only logged, so the fields keep the values from the last successful
			// read, which start as no signature check and no status check.
			Logger.err.println(LOG_ID +"loadConfigInfo", ce);
		}		
	}
	
	@Override
	public void onBeforeLoad(String bldFullName, XMLReferer doc, long lastModifyTime) throws ResourceException {
		loadConfigInfo();
		
		if(runBldStatus!=null) {
			String docStatus=doc.lookup("/transaction/info/status").getText();
			if(docStatus == null || docStatus.length() <= 0)
				throw new ResourceException("This BLD has no permission to run.");
			// The match is a substring search: with runBldStatus "RELEASED,TEST" a document status
			// "TEST" is found at index 9 and passes.
			if(runBldStatus.indexOf(docStatus) < 0) {
				throw new ResourceException("This BLD has no permission to run.");
			}
		}
		
		String effectiveDate =doc.lookup("/transaction/info/effective-date").getText();
		if(effectiveDate != null && effectiveDate.length() > 0) {
			// The literal "immediate" skips the date check; any other text is parsed with the
			// pattern below, and the load is refused while the current time is earlier.
			if(!"immediate".equals(effectiveDate)) {
				long effectiveTime =DateTime.getTime(effectiveDate, "yyyy-MM-dd HH:mm:ss");
				long currentTime =System.currentTimeMillis();
				if(currentTime < effectiveTime) {
					throw new ResourceException("This BLD is executable after " +effectiveDate);
				}
			}
		}
		
		if(this.checkSignature==true) {
			boolean isValid =signature.validate(doc.getDocument());
			if(!isValid)
				throw new ResourceException(bldFullName +" signature is not valid");
		}		
	}

	@Override
	public void onLoadComplete(BusinessLogicContext blctx, XMLReferer doc) {
		// do nothing		
	}
}
