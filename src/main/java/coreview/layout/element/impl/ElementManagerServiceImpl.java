/*
 * Loads web-element definitions from one XML file, or from every readable .xml file in a
 * directory, into elementMap keyed by element name. Each element's include entries become HTML
 * snippets through per-type templates with a ${url} placeholder. start() loads once and then
 * registers two selectors: the service itself, which reloads when the summed lastModified of the
 * XML files changes, and CheckFileSelector, which re-digests tracked resource files and swaps old
 * digests for new ones in element content. Both selectors return -1 instead of a delay once status
 * is no longer RUNNING.
 */
package coreview.layout.element.impl;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.service.event.EventObject;
import fenlevex.util.CollectionFactory;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import coreview.layout.element.ElementInfo;
import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class ElementManagerServiceImpl extends AbstractService implements ElementManagerService, Selector, CoreService{

	/**
	 * Replaced by the map load builds; CheckFileSelector edits the WebElement objects inside it in
	 * place.
	 */
	private Map<String, WebElement> elementMap = CollectionFactory.getDefaultMap();
	/**
	 * Type name to HTML template containing ${url}; js and css are the defaults, extended by the
	 * type-def entries of the XML file being read.
	 */
	private Map<String,String> typeMap = CollectionFactory.getDefaultMap();
	private long reloadCheckTimeSec = 3;
	/**
	 * Sum of lastModified over the XML files read; runSelectJob compares it with a fresh sum to
	 * decide whether to reload.
	 */
	private long lastFileChangedTime = 0;
	/**
	 * Seconds between the resource digest checks made by CheckFileSelector.
	 */
	private long checkFileTimeSec = 600;
	private String filepath;
	private String documentRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
	private String contextName = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME"); 
	
	public ElementManagerServiceImpl(){
		initTypeMap();
	}
	
	private void initTypeMap(){
		typeMap.clear();
		typeMap.put("js", "<script type=\"text/javascript\" src=\"${url}\"></script>");
		typeMap.put("css", "<link rel=\"stylesheet\" type=\"text/css\" href=\"${url}\" />");
	}
	
	public void setFilepath(String filepath){
		this.filepath = filepath;
	}
	
	@Override
	public Set<String> getKeySet() {
		return elementMap.keySet();
	}
	
	@Override
	public WebElement getWebElement(String elementName) {
		// An unknown name yields an element whose content is an HTML comment naming it, so callers
		// never get null.
		WebElement result = elementMap.get(elementName);
		if (result == null){
			result = new WebElement("", "<!-- " + elementName + " not defined -->");
		}
		return result;
	}
	
	/**
	 * Values of 1 or less are ignored and the current interval is kept.
	 */
	public void setReloadCheckTimeSec(long reloadCheckTimeSec) {
		if (reloadCheckTimeSec > 1){
			this.reloadCheckTimeSec = reloadCheckTimeSec;
		}
	}
	
	public void setCheckFileTimeSec(long checkFileTimeSec) {
		if (checkFileTimeSec > 1){
			this.checkFileTimeSec = checkFileTimeSec;
		}
	}
	
	/**
	 * Builds a fresh map from the XML files and assigns it to elementMap after each file is
	 * processed, so entries from earlier files carry forward.
	 */
	@SuppressWarnings("unchecked")
	private void load() throws IOException, SAXException{
		Map<String, WebElement> tempMap = CollectionFactory.getDefaultMap();
		File base = new File(filepath);
		File[] files = null;
		if(!base.isDirectory()){
			files = new File[1];
			files[0] = base;
		}else{
			files = base.listFiles();
		}

		XmlDataSet dataSet;
		XMLReferer referer;
		File metaFile;
		long checkTime = 0;
		StringBuilder summary = new StringBuilder();
		int sequence = 0;
		for (int i = 0, ic = files.length; i < ic; i++) {
			metaFile = files[i];
			// The name must contain ".xml" after its first character, so "a.xml" is read and a
			// file named ".xml" is skipped.
			if (metaFile.canRead() && (metaFile.getName().indexOf(".xml") > 0)){
				
				// Summed the same way as in runSelectJob, so an unchanged set of files does not
				// trigger another reload.
				checkTime += metaFile.lastModified();
				dataSet = new XmlDataSet(metaFile);
				referer = new XMLReferer(dataSet);
				
				String rootDir = referer.lookup("/web-elements").getString("rootDir");
				// File-wide fingerprint default; an element's own fingerprint attribute overrides
				// it below.
				boolean defaultFingerPrint = Boolean.valueOf(referer.getString("fingerprint"));
				
				// Reset for each file so type-def entries from one XML file do not carry into the
				// next.
				initTypeMap();
				referer.lookup("/web-elements/type-def/type");
				while(referer.next()) {
					String type = referer.getString("name");
					String baseTxt = referer.getText();
					typeMap.put(type, baseTxt);
				}
				
				referer.lookup("/web-elements/element");
				while(referer.next()) {
					boolean elementFingerPrint = defaultFingerPrint;
					String fingerPrintStr = referer.getString("fingerprint");
					if (fingerPrintStr != null) elementFingerPrint = Boolean.valueOf(fingerPrintStr);
					
					Map<String, ElementInfo> elementInfoMap = CollectionFactory.getDefaultMap();
					String elementName = referer.getString("name");
					String requires = referer.getString("requires");
					
					// Marks the position in the element list so the nested include lookup can be
					// undone by reset at the end of this iteration.
					referer.mark();
					referer.lookup("include");
					
					Map<String, StringBuffer> typeConentMap = CollectionFactory.getDefaultMap();
					
					StringBuffer content = new StringBuffer();
					while(referer.next()) {
						String type = referer.getString("type");
						String text = referer.getText();
						Pattern p = Pattern.compile("http|https|//");
						// Relative paths get rootDir prepended only when the text has no "http" or
						// "//", the type has a template, and the text does not start with "/";
						// with rootDir "/res", "a.js" becomes "/res/a.js".
						if (!p.matcher(text).find() && StringUtil.hasText(rootDir) && typeMap.containsKey(type) && text.indexOf("/") != 0 ){
							text = rootDir + "/" + text;
						}
						
						// local resources get a content digest appended so that browsers refetch them after changes
						if(text.startsWith("/") && elementFingerPrint){
							int dp = text.indexOf("{");
							if (dp == -1){
								ElementInfo ei = new ElementInfo();
								// The query string is dropped for the file lookup, and the digest
								// is joined with "?" or "&": "/js/a.js?v=2" reads "/js/a.js" and
								// becomes "/js/a.js?v=2&s=<md5>".
								int pIdx = text.indexOf("?");
								String filePath = pIdx > -1 ? text.substring(0,pIdx): text;
								SmartFile sf = new SmartFile(this.documentRoot + filePath);
								// A missing file is left without a digest and is not tracked.
								if (sf.exists()){
									String md5 = SecurityUtil.digest(sf.getContent());
									ei.setLastModified(sf.lastModified());
									ei.setMd5(md5);
									ei.setType(type);
									elementInfoMap.put(filePath, ei);
									text = text + (pIdx == -1?"?":"&") + "s="+md5;
								}
							} else {
								// a "{" marks a directory pattern: every file in the parent directory is tracked
								String parentPath = text.substring(0, text.indexOf("{"));
								File dir = new File(this.documentRoot + parentPath);
								if(dir.exists() && dir.isDirectory()){
									// Each file in the directory is tracked under parentPath plus
									// its name, but no digest is added to the include text.
									File[] dirFiles = dir.listFiles();
									int jc = dirFiles.length;
									SmartFile sf;
									for (int j = 0; j < jc; j++) {
										sf = new SmartFile(dirFiles[j].getAbsolutePath());
										if (sf.exists()){
											ElementInfo ei = new ElementInfo();
											String md5 = SecurityUtil.digest(sf.getContent());
											ei.setLastModified(sf.lastModified());
											ei.setMd5(md5);
											ei.setType(type);
											elementInfoMap.put(parentPath + dirFiles[j].getName(), ei);
										}
									}
								}
							}
						}
						
						// Wrapped only after the path and digest are final, so the digest ends up
						// inside the generated tag.
						text = getIncludeText(type, text);
						
						content.append(text);
						
						// Per-type buffers let callers fetch, say, only the css tags of an
						// element.
						StringBuffer typeStrBuf = typeConentMap.get(type);
						if (typeStrBuf == null){
							typeStrBuf = new StringBuffer();
							typeConentMap.put(type, typeStrBuf);
						}
						typeStrBuf.append(text);
					}
					
					WebElement element = new WebElement(elementName, content.toString(),  typeConentMap);
					element.setRequires(requires);
					element.setElementInfoMap(elementInfoMap);
					
					tempMap.put(elementName, element);
					
					// Starts a new summary line before every tenth name.
					if (sequence % 10 == 0) summary.append("\n\t");
					summary.append(elementName).append(" ");
					sequence++;
					
					referer.reset();
				}
			}
			elementMap = tempMap;
			lastFileChangedTime = checkTime;
			Logger.info.println("<v:ElementManagerService> loaded web element information." + summary);
		}
		
	}
	
	/**
	 * Unknown types pass through unchanged; for known types a leading "/" gets contextName
	 * prefixed, so with contextName "/app" a js "/js/a.js" becomes a script tag with src
	 * "/app/js/a.js". A newline is always appended.
	 */
	private String getIncludeText(String type, String txt){
		String baseTxt = typeMap.get(type);
		
		if (baseTxt != null){
			if (txt.indexOf("/") == 0){
				txt = contextName + txt;
			} 
			txt = StringUtil.replaceStr(baseTxt, "${url}", txt);
		}
		
		return txt + "\n";
	}

	/**
	 * Returns the delay in milliseconds before the next XML change check.
	 */
	@Override
	public long runSelectJob() throws InterruptedException {
		
		if (status != AbstractService.RUNNING) return -1;
		
		File f = new File(filepath);
		
		long checkTime = 0;
		
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File file : files) {
				if (file.canRead() && file.getName().indexOf(".xml") > 0) {
					checkTime += file.lastModified();

				}
			}
		} else{
			// A missing single file sums to 0, which still differs from a loaded timestamp and
			// triggers load.
			if (f.exists()) checkTime = f.lastModified();
		}
		
		// Any difference, including a deleted or added file, triggers load; a load exception is
		// only printed.
		if (lastFileChangedTime != checkTime){
			try {
				load();
			} catch(Exception e){
				e.printStackTrace();
			}

		}
		return reloadCheckTimeSec * 1000;
	}

	@Override
	public void start() throws Exception {
		// Loads before setting RUNNING, so a load failure throws out of start before any selector
		// is registered.
		load();
		status = AbstractService.RUNNING;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
		CheckFileSelector cf = new CheckFileSelector();
		CoreApplication.getInstance().getSelectorPool().addSelector(cf, 1000L);
	}

	@Override
	public void stop() throws Exception {
		// Selectors are not removed here; they see STOPPED on their next run and return -1.
		elementMap.clear();
		typeMap.clear();
		status = AbstractService.STOPPED;
	}
	
	/**
	 * Reads the outer service's elementMap, documentRoot and status, and edits the element content
	 * that load produced.
	 */
	public class CheckFileSelector implements Selector {

		@Override
		public long runSelectJob() throws InterruptedException {
			if (status != AbstractService.RUNNING) return -1;
			
			boolean isFileChanged = false;
			Map<String, String> fileMap = new HashMap<String, String>();
			
			Iterator<String> iter = elementMap.keySet().iterator();
			String key, path;
			WebElement we;
			Map<String, ElementInfo> elementInfoMap;
			Iterator<String> pathIter;
			ElementInfo ei;
			while(iter.hasNext()){
				key = iter.next();
				we = elementMap.get(key);
				elementInfoMap = we.getElementInfoMap();
				pathIter = elementInfoMap.keySet().iterator();
				
				while(pathIter.hasNext()){
					path = pathIter.next();
					ei = elementInfoMap.get(path);
					
					try {
						SmartFile sf = new SmartFile(documentRoot + path);
						if (sf.exists()){
							long lastModified = sf.lastModified();
							
							// The file is only re-read when its timestamp differs; the old digest
							// is then replaced textually wherever load appended "s=<md5>".
							// Directory-pattern entries have no digest in the text, so for them
							// only the stored info changes.
							if (ei.getLastModified() != lastModified){
								String replaceStr = ei.getMd5();
								String md5 = SecurityUtil.digest(sf.getContent());
								ei.setLastModified(lastModified);
								ei.setMd5(md5);

								we.setContent(we.getContent().replace(replaceStr, md5));
								
								String typeName = ei.getType();
								String typeContent = we.getTypeContent(ei.getType());
								if (typeContent != null) {
									typeContent = typeContent.replace(replaceStr, md5);
									we.setTypeContent(typeName, new StringBuffer(typeContent));
								}
								
								Logger.info.println("<ElementManagerServiceImpl> " + path + " changed!![" + md5 + "\t" + lastModified +"]");
								isFileChanged = true;
							} 
							
							// Holds every existing tracked path with its current digest, not only
							// the changed ones.
							fileMap.put(path, ei.getMd5());
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
					
				}
			}
			
			// The event is raised only when at least one tracked file changed during this pass.
			if (isFileChanged){
				EventObject event = new EventObject();
				event.put("cf.df", fileMap);
				CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:elementChanged", event);
				
			}
			return checkFileTimeSec * 1000;
		}
		
	}
}
