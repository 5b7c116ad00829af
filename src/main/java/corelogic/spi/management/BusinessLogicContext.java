/*
 * Turns one BLD XML file into a per-transaction model and holds it: an IOSchema with input and
 * output blocks, the resource adapter chosen by the processor type, datasource properties and a
 * rollback flag. A nested Callable reads the XML in a fixed order: root check, processor-info
 * attributes, input and output blocks, adapter lookup, schema creation, script and processor
 * setup, cache and extra properties, query-field validation, info metadata and a sample input
 * document. It then registers the result in the factory's table unless the name matches a
 * configured skip pattern, and raises a load event. Loading runs either on the caller's thread or
 * on the application executor, and at runtime getIOSchema hands out the shared schema or a
 * per-thread clone.
 */
package corelogic.spi.management;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.SimpleConnectionSpec;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.CacheInfo;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.data.schema.ScriptContext;
import fenlevex.data.schema.StoredQuery;
import fenlevex.log.Logger;
import fenlevex.pool.cache.CacheManager;
import fenlevex.pool.cache.CacheManagerFactory;
import fenlevex.service.event.EventObject;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.XMLReferer;

import corelogic.spi.adapter.ProcessorFactory;
import corelogic.spi.adapter.ResourceAdapter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * 개별X(XML) 파일정보를 관리하는 객체.
 */
public class BusinessLogicContext {
	/**
	 * Transaction name; it becomes the last path segment of the target namespace and the key for
	 * per-thread schema clones.
	 */
	private String name;
	private ResourceAdapter ra;
	private IOSchema ioschema;
	/**
	 * modifyTime is the file timestamp taken at load, while lastCheckTime starts at construction
	 * time and is moved forward only through setCheckTime.
	 */
	private long modifyTime, lastCheckTime;
	private String fileFullPath;
	private String bldName;
	
	public BusinessLogicContext(String name, ResourceAdapter ra, IOSchema ioschema) {
		this.name = name;
		this.ra = ra;
		this.ioschema = ioschema;
		this.lastCheckTime = System.currentTimeMillis();
	}

	/**
	 * wsdl 타겟 Namespace를 반환한다. 
	 * {baseTargetNamespace}/{id값}{postfixTargetName}
	 * 
	 * @return
	 */
	public String getTargetNamespace() {
		// The result is base, slash, name, postfix; with an empty postfix and name "order" it ends
		// in "/order".
		Config conf = Configuration.lookup("/resource/corelogic/webservice");
		
		String ws = conf.getString("baseTargetNamespace", "http://ws.yourdomain.com");
		String postFix = conf.getString("postfixTargetName", "");
		
		return ws + "/" + name + postFix;
	}

	/**
	 * IO스키마를 반환한다.
	 * 싱글톤이 아닌 경우 thread 단위의 독립적인 IO스키마를 반환한다.
	 * 
	 * @return
	 */
	public IOSchema getIOSchema() {
		// A singleton schema is shared by every thread, so callers must not change its fields.
		if(ioschema.isSingleton()) return ioschema;
		
		@SuppressWarnings("unchecked")
		Map<String, IOSchema> map = (Map<String, IOSchema>)ThreadSession.getInstance().getAttribute("fenlevex.ioSchema");
		
		// With no per-thread map in the session, non-singleton callers fall back to the one shared
		// schema.
		if(map == null) return ioschema;
		
		// Locking on the shared schema keeps clone calls from running at the same moment; the
		// first call for this name in a thread clones and stores, later calls in that thread get
		// the stored clone.
		synchronized(ioschema) {
			IOSchema schema = map.get(name);
			
			if(schema == null) {
				try {
					schema = (IOSchema)ioschema.clone();
				} catch (CloneNotSupportedException csee) {
					// If cloning fails, the shared schema is returned instead of failing the
					// request.
					csee.printStackTrace();
					return ioschema;
				}
				map.put(name, schema);
			}
			
			return schema;
		}
	}
	
	/**
	 * 트렌젝션(bld id) 명을 반환한다.
	 *  
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * ResourceAdapter 객체를 반환한다.
	 * ResourceAdapter는 Type 값에 의해 검색된다.
	 * 
	 * @return
	 */
	public ResourceAdapter getResourceAdapter() {
		return ra;
	}
	
	public void setModifyTime(long time) {
		this.modifyTime = time;
	}
	
	public long getModifyTime() {
		return modifyTime;
	}
	
	/**
	 * 파일정보를 설정한다
	 * 
	 * @param fileFullPath
	 * @param bldName
	 */
	public void setFileInfo(String fileFullPath, String bldName) {
		this.fileFullPath = fileFullPath;
		this.bldName = bldName;
	}
	
	/**
	 * java.io.File 객체를 생성하여 반환한다.
	 * @return
	 */
	public File getIOSchemaFile() {
		return new File(fileFullPath);
	}
	
	/**
	 * 이XX 파일의 전체 경로를 반환한다.
	 * 
	 * @return
	 */
	public String getFileFullPath() {
		return fileFullPath;
	}

	/**
	 * 이XX 파일명을 반환한다.
	 * 
	 * @return
	 */
	public String getFilename() {
		return bldName;
	}
	
	/**
	 * IO스키마 파일 체크시간을 설정한다.
	 * 
	 * @param time
	 */
	public void setCheckTime(long time) {
		lastCheckTime = time;
	}
	
	public long getCheckTime() {
		return lastCheckTime;
	}
	
	/**
	 * 설정 Property 목록. (<datasource> 요소의 text명 등)
	 */
	private Properties props = new Properties();
	
	/**
	 * <transaction-type> 요소 값이 rollback인 경우 true
	 */
	private boolean isTransactionSupport = false;
	
	/**
	 * Property를 설정한다.
	 * 
	 * @param key
	 * @param value
	 */
	void setProperty(String key, String value) {
		// A null key is logged and dropped, and a null value is dropped silently, because
		// Properties rejects null keys and values.
		if(key == null) {
			Logger.info.println("key is null.");
			return;
		}
		if(value == null) return;
		
		props.setProperty(key, value);
	}
	
	/**
	 * 트렌젝션 지원 여부를 설정한다.
	 * 이설정은 <transaction-type> 설정값에 의해 결정된다.
	 * 
	 * @param onOff
	 */
	void setTransactionSupport(boolean onOff) {
		isTransactionSupport = onOff;
	}
	
	/**
	 * Property를 반환한다.
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}
	
	/**
	 * 트렌젝션 설정 여부 값.
	 * 모두성공 모두실패 해야 하는 rollback의 경우는 true가 반환된다.
	 * 
	 * @return
	 */
	public boolean isTransactionSupport() {
		return isTransactionSupport;
	}

	/**
	 * (사용하지 않는다) 
	 * 
	 * @return
	 */
	public Connection getAdapterConnection() {
		return null;
	}
	
	/**
	 * (사용하지 않는다)
	 * @return
	 */
	public DataSet getLoginDataSet() {
		return null;
	}
	
	/**
	 * (사용하지 않는다)
	 * 
	 * @param conn
	 */
	public void setAdapterConnection(Connection conn) {
	}

	/**
	 * (사용하지 않는다)
	 * 
	 * @param input
	 */
	public void setLoginDataSet(DataSet input) {
	}

	/**
	 * props 와 connSpec 의 값을 설정한 SimpleConnectionSpec 객체를 생성한다.
	 * 
	 * @param connSpec
	 * @return
	 */
	public SimpleConnectionSpec createSimpleConnectionSpec(ConnectionSpec connSpec) {
		// The stored properties are cloned first so the new spec never writes into this context's
		// own set; connSpec entries are copied afterwards, so a key present in both, such as
		// "datasource", takes the connSpec value.
		Properties newProps = (Properties)props.clone();
		SimpleConnectionSpec spec = new SimpleConnectionSpec(newProps, isTransactionSupport);
		
		if(connSpec != null) {
			Enumeration<String> enm = connSpec.keys();
			while(enm.hasMoreElements()) {
				String key = enm.nextElement();
				spec.setProperty(key, connSpec.getProperty(key));
			}
		}
		return spec;
	}

	/**
	 * BLD 파일로 부터 생성된 BusinessLogicContext 객체를 반환한다.
	 * 
	 * @param blContextFactory
	 * @param fileFullPath
	 * @param bldName
	 * @return
	 * @throws ResourceException
	 */
	public static BusinessLogicContext getBusinessLogicContext(BLContextFactory blContextFactory, String fileFullPath, String bldName) throws ResourceException {
		// Loads synchronously on the calling thread; any failure arrives as a ResourceException.
		BusinessLogicContextProcess prss = new BusinessLogicContextProcess(blContextFactory, fileFullPath, bldName);
		return prss.getBusinessLogicContext();
	}
	
	/**
	 * BLD 파일 정보로 부터 생성된 BusinessLogicContext 객체를 Future의 형태로 비동기적으로 반환 받는다.
	 * 
	 * @param blContextFactory
	 * @param fileFullPath
	 * @param bldName
	 * @return
	 * @throws ResourceException
	 */
	public static Future<BusinessLogicContext> getBusinessLogicContextAsync(BLContextFactory blContextFactory, String fileFullPath, String bldName) throws ResourceException {
		BusinessLogicContextProcess prss = new BusinessLogicContextProcess(blContextFactory, fileFullPath, bldName);
		// The loader itself is the Callable, so a load failure surfaces from Future.get wrapped in
		// an ExecutionException.
		return CoreApplication.getInstance().getExecutorService().submit(prss);
	}
	
	/**
	 * Processor whose executeAll does nothing; it is used when processing goes ahead but no
	 * adapter was found.
	 */
	private final static class DummyProcessor extends Processor {

		@Override
		protected void executeAll(DataSet input, DataSet output) throws Exception {
		}
		
	}
	
	/**
	 * xml 파일정보를 데이터 모델(BusinessLogicContext) 객체화 하는 내부 클래스.
	 * 
	 * <p>
	 * 1. BLD XML file 정보 취득.<br/>
	 * 2. 입출력 블록 정보 취득<br/>
	 * 3. 리소스 어뎁터 검색<br/>
	 * 4. IOSchema 생성<br/>
	 * 5. 스크립트 정보 취득<br/>
	 * 6. 프로세스 객체 생성<br/>
	 * 7. 캐쉬매너져 설정<br/>
	 * 8. 기타 정보 설정<br/>
	 * 9. 시스템 Table에 저장<br/>
	 * </p>
	 */
	private final static class BusinessLogicContextProcess implements Callable<BusinessLogicContext> {
		private final static String LOG_ID = "<f:BusinessLogicContextProcess> ";
		/**
		 * Factory that creates the named cache manager when a BLD turns caching on.
		 */
		private CacheManagerFactory cacheFact = CacheManagerFactory.getInstance();
		private String fileFullPath;
		private String bldName;
		private AdapterManagementService adapterService;
		private BLContextFactory blContextFactory;
		/**
		 * Matched with find against the transaction name, so a pattern matching any part of the
		 * name skips table registration; stays null when no regex is configured.
		 */
		private Pattern skipCacheBldPathPattern;
		
		private BusinessLogicContextProcess(BLContextFactory blContextFactory, String fileFullPath, String bldName) {
			this.fileFullPath = fileFullPath;
			this.bldName = bldName;
			
			this.blContextFactory = blContextFactory;
			this.adapterService = this.blContextFactory.getAdapterManagementService();
			
			Configuration.getInstance();
			// An absent or blank regex leaves the pattern null, so every loaded context is
			// registered.
			String skipCacheBldPathRegx = Configuration.lookup("/resource/corelogic/ioSchema").getString("skipCacheBldPathRegx");
			
			if(StringUtil.hasText(skipCacheBldPathRegx)) {
				skipCacheBldPathPattern = Pattern.compile(skipCacheBldPathRegx);
			}
		}

		/**
		 * BLD파일 정보로 부터 데이터 모델 객체를 생성한다.
		 * 
		 * @return
		 * @throws ResourceException
		 */
		public BusinessLogicContext getBusinessLogicContext() throws ResourceException {
			IOSchemaContext ctx = null;
			File xmlFile = new File(fileFullPath);
			
			try {
				// The timestamp is read before parsing and later stored on the context, so a
				// change made during parsing appears as a newer time on the next check.
				long lastModifyTime = xmlFile.lastModified();
				XMLReferer xmlDoc = new XMLReferer(xmlFile, false);
				
				xmlDoc.lookup("/transaction");
				// A file without a transaction root is rejected; the generic catch below turns
				// this into a ResourceException.
				if(!(xmlDoc.next())) throw new Exception("abnormal IO Schema");
				
				String name = bldName;
				// Load listeners see the raw document before anything else is read from it.
				blContextFactory.callBldLoadListenerBeforeLoadMethod(name, xmlDoc, lastModifyTime);
				
				// 프로세스 정의 정보를 검사한다.
				xmlDoc.mark();
				// The mark placed just before this lookup is where the later reset returns before
				// script and cache settings are read.
				xmlDoc.lookup("/transaction/processor-info");
				String type = xmlDoc.getString("type");
				
				// RDC타입을 지정하지 않았을 경우 java type을 지정해준다.
				if(!(StringUtil.hasLength(type))) {
					// A missing or empty type attribute defaults the adapter type to "java".
					type = "java";
				}
				
				String datasource = xmlDoc.getString("datasource");
				
				// Read relative to processor-info; matched case-insensitively against "rollback"
				// further down.
				String transactionType = xmlDoc.lookup("transaction-type").getText();
				
				xmlDoc.lookup("/transaction/processor-info");

				Processor process = null;
				boolean isProcessIoschema = true;
				
				if(type == null || type.length() == 0) {
					isProcessIoschema = false;
				}
				
				// 입력블록 검색
				Block[] inBlocks = null;
				// A missing input block is only logged, but a bad mapped class or a bad field type
				// still aborts the load through the two rethrown exception types.
				try {
					xmlDoc.lookup("/transaction/input/block");
					inBlocks = getBlockArray(xmlDoc, 0);
				} catch(IllegalArgumentException iae) {
					throw iae;
				} catch(ResourceException re) {
					throw re;
				} catch(Exception ee) {
					Logger.warn.println(LOG_ID + "input block not exist. id:" + name);
				}
				
				// 출력블록 검색
				Block[] outBlocks = null;
				try {
					xmlDoc.lookup("/transaction/output/block");
					outBlocks = getBlockArray(xmlDoc, 1);
				} catch(IllegalArgumentException iae) {
					throw iae;
				} catch(ResourceException re) {
					throw re;
				} catch(Exception ee) {
					Logger.warn.println(LOG_ID + "out block not exist. id:" + name, ee);
				}
				
				// 리소스어뎁터 검색
				ResourceAdapter rdc = null;
				try {
					// A runtime failure in the lookup is swallowed unless the factory checks
					// adapters, so an unknown type can leave rdc null.
					rdc = adapterService.getResourceAdapter(type);
				} catch(RuntimeException re) {
					if(blContextFactory.isCheckResourceAdapter()) throw re;
				}
				
				// 리소스어뎁터가 없고 검사 대상인 경우 process정보를 처리하지 않는다.
				if(rdc == null && blContextFactory.isCheckResourceAdapter()) {
					// When adapters are checked and none was found, the schema is kept without
					// processor, script, cache or property setup.
					isProcessIoschema = false;
				}
				
				// iochema 생성
				IOSchema ioSchema = new IOSchema(name, inBlocks, outBlocks);
				ioSchema.setAdapterTypeName(type);
				ioSchema.setDatasourceName(datasource);
				
				if(isProcessIoschema) {
					// The script context and processor factory get this context, which carries the
					// schema, the file path and its modify time.
					ctx = new IOSchemaContext(name, xmlDoc, xmlFile.getAbsolutePath());
					ctx.setIOSchema(ioSchema);
					ctx.setModifyTime(xmlFile.lastModified());
					
					// Returning to the mark lets the relative finds below resolve under
					// processor-info.
					xmlDoc.reset();
					xmlDoc.lookup("/transaction/processor-info");
					
					// declaration 정보를 처리한다.
					String declaration = xmlDoc.find("declaration").getText();
					
					// 스크립트정보를 처리한다.
					String scriptStr = "script";
					String script = xmlDoc.find(scriptStr).getText();

					if(script != null && script.trim().length() > 0) {
						// 공백을 제거하여 기본 스크립트(executeAll(input,output);)인지 확인한다.
						String scriptTemp = StringUtil.removeStr(script, " ").trim();
						
						// Spaces are removed before comparing, so "executeAll( input , output );"
						// also counts as the default body and no script context is made.
						if(!"executeAll(input,output);".equals(scriptTemp)) {
	
							String language = xmlDoc.find(scriptStr).getString("language");
							String importList = xmlDoc.find(scriptStr).getString("import");
							String extendClass = xmlDoc.find(scriptStr).getString("extend");
							boolean isModifyIOSchema = "true".equals(xmlDoc.find(scriptStr).getString("accessIOSchema"));
							
							ScriptContext sctx = new ScriptContext(name);
							
							sctx.setBldFilePath(xmlFile.getCanonicalPath());
							sctx.setScript(language, script);
							sctx.setImportList(importList);
							sctx.setModifyIOSchema(isModifyIOSchema);
							
							// 스크립트에서 INPUT, OUTPUT필드를 치환하는 경우 독립적인 IOSchema를 사용한다.
							if(isModifyIOSchema) {
								// A script that rewrites fields makes the schema non-singleton, so
								// getIOSchema hands each thread its own clone.
								ioSchema.setSingleton(false);
							}
							
							sctx.setExtendClass(extendClass);
	
							if(declaration != null && declaration.length() > 0) sctx.setDeclaration(declaration);
							// script 선언 정보 처리
							ctx.setScriptContext(sctx);
						}
					}
					
					// 프로세스를 생성한다.
					if(rdc == null) {
						// No adapter here means checking was off, so a do-nothing processor stands
						// in.
						process = new DummyProcessor();
					} else {
						ProcessorFactory factory = rdc.getProcessorFactory();
						process = factory.getProcessor(rdc, ctx);
					}
					
					// 실행 클래스 캐쉬 처리
					xmlDoc.lookup("/transaction/processor-info/cache");
					// A non-empty event value names the transaction whose run resets this
					// processor's cache.
					String eventTrCode = xmlDoc.find("event").getText();
					if(eventTrCode != null && eventTrCode.length() > 0) {
						process.setResetCacheTrName(eventTrCode);
					}
						
					// cache mgr 설정
					if("true".equals(xmlDoc.find("enable").getText())) {
						// Expire is given in seconds and stored in milliseconds, so "60" becomes
						// 60000; a missing max count becomes 100. A missing or non-numeric expire
						// throws inside this try, is logged, and the processor is left without a
						// cache manager.
						try {
							String expire = xmlDoc.find("expire").getText();
							String maxObjNum = xmlDoc.find("max-object-num").getText();
							
							if(maxObjNum == null || maxObjNum.length() == 0) {
								maxObjNum = "100";
							}

							CacheInfo cacheInfo = new CacheInfo();
							cacheInfo.setExpireSecondTime(Long.parseLong(expire) * 1000);
							cacheInfo.setMaxObjectCount(Integer.parseInt(maxObjNum));
							
							// cache관리 그룹정보를 설정한다.
							String cacheGroup = xmlDoc.find("group").getText();
							if(cacheGroup != null && cacheGroup.trim().length() > 0) cacheInfo.setGroup(cacheGroup);
							
							CacheManager mgr = cacheFact.createCacheManager(name, cacheInfo);
							process.setCacheManager(mgr);
							
						} catch(Exception eee) {
							Logger.warn.println(LOG_ID + "load cache info err. " + name + " ", eee);
						}
					}
					
					// 그외의 propertys를 처리한다.
					xmlDoc.lookup("/transaction/processor-info/property");
					// Each property element is passed on; a null name becomes "", and with an
					// empty name the element's text is used as the value, with a warning logged
					// when that text is non-empty.
					while(xmlDoc.next()) {
						String key = xmlDoc.getString("name");
						key = key == null ? "" : key.trim();
						String val = xmlDoc.getString("value");
						
						// key가 없는 경우 <property> 요소의 text를 값으로 사용한다.
						if(!StringUtil.hasLength(key)) {
							val = xmlDoc.getText();
							if(StringUtil.hasLength(val)) {
								Logger.warn.println("BLD:" + name + "<property> key attribute invalid.");
							}
						}
						process.setProperty(key, val);
					}
					
				}
				
				// 프로세스를 검증한다.
				if(isProcessIoschema && process != null) {
					// Throws ResourceException when any stored query names a field that neither
					// side of the schema defines, which aborts the load.
					validateSchema(ioSchema, process);
					
					ioSchema.setProcessor(process);
					ioSchema.setProcessorClass(process.getClass());
				}
				
				// 부가 정보 처리.
				xmlDoc.lookup("/transaction/info");
				// Only the exact text "true" turns HTTP access on; anything else, including a
				// missing element, leaves it off.
				String enableHttpAccessTxt = xmlDoc.find("http-access").getText();
				boolean enableHttpAccess = false;
				if("true".equals(enableHttpAccessTxt)) {
					enableHttpAccess = true;
				}
				ioSchema.setEnableHttpAccess(enableHttpAccess);
				
				String enableOpenApiTxt = xmlDoc.find("open-api").getText();
				boolean enableOpenApi = false;
				if("true".equals(enableOpenApiTxt)) {
					enableOpenApi = true;
				}
				ioSchema.setEnableOpenApi(enableOpenApi);
				
				ioSchema.setId(xmlDoc.find("id").getText());
				ioSchema.setVersion(xmlDoc.find("version").getText());
				ioSchema.setStatus(xmlDoc.find("status").getText());
				String desc = xmlDoc.find("description").getText();
				ioSchema.setDescription(desc);
				
				// 인풋 입력 노드 텍스트 확보.
				xmlDoc.lookup("/transaction/input/xml-document");
				// The loop stops at the first child that is not a text node, and that child is
				// serialised to text and also stored as a node.
				if(xmlDoc.next()) {
					Node xmlDocumentNode = xmlDoc.getNode();
					NodeList children = xmlDocumentNode.getChildNodes();
					Node child = null;
					for(int i = 0; i < children.getLength(); i++) {
						child = children.item(i);
						if(child.getNodeType() != Node.TEXT_NODE) break;
					}
					StringWriter xmlText = new StringWriter(); 
					DOMWriter w = new DOMWriter(xmlText);
					w.print(child);
					
					ioSchema.setInputXmlText(xmlText.toString());
					ioSchema.setInputXmlNode(child);
				}
				
				// RDC 타입, 데이타 소스 등의 정보를 보관한다.
				BusinessLogicContext blctx = new BusinessLogicContext(name, rdc, ioSchema);
				
				blctx.setModifyTime(lastModifyTime);
				blctx.setFileInfo(fileFullPath, bldName);
				// Stored under "datasource" so createSimpleConnectionSpec passes it into every
				// connection spec; a null datasource is dropped by setProperty.
				blctx.setProperty("datasource", datasource);

				if(transactionType != null && "rollback".equals(transactionType.toLowerCase())) {
					blctx.setTransactionSupport(true);
				}

				// 스킵 대상이 아닌 경우 테이블에 저장한다.
				if(skipCacheBldPathPattern != null && skipCacheBldPathPattern.matcher(name).find()) {
					// Names matching the skip pattern are still returned and announced but never
					// put into the factory's table.
					Logger.debug.println(LOG_ID + "skip schema cache:" + name);
				} else {
					// 시스템에 등록시켜준다.
					blContextFactory.getTables().put(name, blctx);
				}
				
				// One timestamp serves as both the script context's load time and the event time.
				long loadTime = System.currentTimeMillis();
				
				// 초기로드 시간을 설정한다.
				if(ctx != null) ctx.setLoadTime(loadTime);
				
				Logger.debug.println(LOG_ID + "LOAD:" + name);
				
				// bld file load event를 발생한다.
				EventObject eventSource = new EventObject(loadTime);
				eventSource.put("BusinessLogicContext", blctx);
				eventSource.put("XMLReferer", xmlDoc);
				
				// Listeners receive the finished context together with the parsed document.
				CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:corelogicLoadBld", eventSource);
				
				return blctx;
			} catch (IllegalArgumentException iae) {
				// Every failure leaves as a ResourceException: IllegalArgumentException and SAX
				// parse errors are wrapped, ResourceException is rethrown as is, and other
				// exceptions and even Errors are wrapped with the BLD name in the message.
				throw new ResourceException(iae);
			} catch(SAXParseException spe) {
				Logger.warn.println(LOG_ID + "FAIL:" + xmlFile.getAbsolutePath());
				throw new ResourceException("BLD XML parse error. " + bldName + ":" + spe.getMessage(), spe);
			} catch(ResourceException re) {
				Logger.warn.println(LOG_ID + "FAIL[1]:" + xmlFile.getAbsolutePath());
				throw re;
			} catch(Exception e) {
				Logger.warn.println(LOG_ID + "FAIL[2]:" + xmlFile.getAbsolutePath());
				throw new ResourceException("BLD load error. " + bldName + ":" + e.getMessage(), e);
			} catch(Error err) {
				Logger.err.println(LOG_ID + "FAIL[3]:" + xmlFile.getAbsolutePath(), err);
				throw new ResourceException("BLD load error. " + bldName + ":" + err.getMessage(), err);
			}
		}
		
		/**
		 * 스레드를 활용하여 BLD XML파일을 데이터 모델 객체로 비동기 호출한다.
		 * 
		 * @return
		 * @throws Exception
		 */
		public BusinessLogicContext call() throws Exception {
			// Lets the executor run the same load used by the synchronous path.
			return getBusinessLogicContext();
		}
		
		/**
		 * Walks the block elements selected by the caller's lookup, with inOutType 0 for input and
		 * 1 for output. Each block gets fields from a mapped bean class plus XML overrides, from a
		 * reference to another BLD, or from its own field elements.
		 */
		private Block[] getBlockArray(XMLReferer xmlDoc, int inOutType) 
				throws IllegalArgumentException, ResourceException {

			List list = new ArrayList();
			int seq = 0;
			while(xmlDoc.next() ) {
				// The mark is needed because the nested field lookup moves the cursor; the reset
				// at the loop's end returns to this block so next() advances to the following one.
				xmlDoc.mark();
				
				String name = xmlDoc.getString("name");
				String repeat = xmlDoc.getString("repeat");
				String blockId = xmlDoc.getString("id");
				String accessLevel = xmlDoc.getString("access");
				String properties = xmlDoc.getString("properties");
				String className = xmlDoc.getString("class");
				String bldBlockId = xmlDoc.getString("ref");
				String xpathExpression = xmlDoc.getString("xpath");
				
				seq++;
				// Unnamed blocks are numbered by position, counting named ones too; a third block
				// with no name becomes "block3".
				if(name == null) name = "block" + seq;
				
				Field[] fields = null;
				Block block = null;
				Class mappingClass = null;
				
				if(className != null && className.length() > 0) {
					// 자바클래스의 beans 정보로 필드를 구성한다.
					try {
						Class modelClass = Class.forName(className);
						
						//beans info 정보를 detect
						fields = getFieldArray(modelClass);
						mappingClass = modelClass;
						
						// biz xml 필드정보와 beans 정보를 매칭하여 필요하면 변경(xml에 디테일 정보를 추가로 지정할 수 있다.)
						xmlDoc.lookup("field");
						Field[] replacefields = getFieldArray(name, xmlDoc);
						
						// XML fields replace bean fields of the same name and new names are
						// appended, so bean properties a and b with XML fields b and c give a, the
						// XML b, then c.
						for(int u = 0; u < replacefields.length; u++) {
							boolean isFind = false;
							
							for(int p = 0; p < fields.length; p++) {
								String fieldNm = fields[p].getName();
								if(fieldNm.equals(replacefields[u].getName())) {
									fields[p] = replacefields[u];
									
									isFind = true;
									break;
								}
							}
							
							if(!(isFind)) {
								// new fields
								Field[] tmp = new Field[fields.length + 1];
								System.arraycopy(fields, 0, tmp, 0, fields.length);
								tmp[tmp.length - 1] = replacefields[u];
								fields = tmp;
							}
						}
						
					} catch(ClassNotFoundException cnfe) {
						// Converting to IllegalArgumentException makes the caller abort the load
						// instead of logging a missing block.
						throw new IllegalArgumentException(cnfe.toString());
					} catch (IntrospectionException ise) {
						ise.printStackTrace();
						throw new IllegalArgumentException(ise.toString());
					}
				} else {
					
					// ref기능을 통해 다른 BLD의 블록 정보를 얻는다.
					if(bldBlockId != null && bldBlockId.length() > 0) {
						// blockId를 파싱한다. ({bld명}#{blockId})
						int p = bldBlockId.indexOf('#');
						
						// Format is bld#blockId; "common#hdr" fetches block "hdr" from BLD
						// "common". A '#' in first position gives p of 0, so the whole value is
						// treated as a BLD name.
						if(p > 0) {
							String aBldName = bldBlockId.substring(0, p);
							bldBlockId = bldBlockId.substring(p + 1);
							IOSchema schema = blContextFactory.getIOSchema(aBldName);
							
							block = schema.getBlockById(bldBlockId);
						} else {
							// A reference without a block id returns that BLD's whole input or
							// output array at once, ending the loop.
							IOSchema schema = blContextFactory.getIOSchema(bldBlockId);
							
							if(inOutType == 0) {
								return schema.getInputBlocks();
							} else if(inOutType == 1) {
								return schema.getOutputBlocks();
							}
						}
					} else {
						// 일반적인 블록 형식
						xmlDoc.lookup("field");

						fields = getFieldArray(name, xmlDoc);
					}
				}

				// A referenced block is added as found, without this element's id, access,
				// properties, xpath or mapping class.
				if(block == null) {
					try {
						// A numeric repeat becomes an int count, an empty one null; a non-numeric
						// value makes parseInt throw and the string form is passed on as is.
						int repeatNum = 1;
						if(repeat != null && repeat.length() > 0) {
							repeatNum = Integer.parseInt(repeat);
							block = new Block(name, repeatNum, fields);
						} else {
							block = new Block(name, null, fields);
						}
					} catch(Exception e) {
						block = new Block(name, repeat, fields);
					}
					
					block.setId(blockId);
					block.setAccessLevel(accessLevel);
					block.setPropertyStr(properties);

					// 블록에 대한 xpath 정보 제공한다.
					block.setXpathExpression(xpathExpression);

					// mapping 클래스를 설정한다.
					block.setMappingClass(mappingClass);
				}
				
				list.add(block);
				// Returns to this block's mark so the next iteration continues with the following
				// sibling.
				xmlDoc.reset();
			}
			return (Block[])list.toArray( new Block[list.size()]);
		}

		// iXX xml 에서 필드 정보를 검색
		private Field[] getFieldArray(String blockName, XMLReferer xmlDoc) throws ResourceException {
			// Builds one field per element in the current lookup; elements without a name are
			// skipped, and each field records the owning block's name.
			List list = new ArrayList();
			
			while(xmlDoc.next()) {
				
				String name = xmlDoc.getString("name");
				if(name == null) continue;
				
				String type = xmlDoc.getString("type");
				String size = xmlDoc.getString("size");
				String def = xmlDoc.getString("default");
				String decimal = xmlDoc.getString("decimal");
				String format = xmlDoc.getString("format");
				String toType = xmlDoc.getString("toType");
				String xpath = xmlDoc.getString("xpath");
				String text = xmlDoc.getText();
				String label = xmlDoc.getString("label");
				String littleEndian = xmlDoc.getString("little-endian");
				String propertiesStr = xmlDoc.getString("properties");
				
				
				int decimalPoint = 0;
				try {
					// A missing or non-numeric decimal leaves the decimal point at 0.
					decimalPoint = Integer.parseInt(decimal);
				} catch(Exception ee) {}
				
				// An unknown type gets a second try with surrounding spaces trimmed and a warning;
				// if it is still unknown the load fails with a ResourceException.
				int iType = Field.getType(type);
				if(iType == -1) {
					// 타입의 공백을 제거하여 다시 확인한다
					type = type.trim();
					iType = Field.getType(type);

					if(iType == -1) {
						throw new ResourceException(name + "'s type[" + type + "] is wrong type");
					}
					Logger.warn.println("Field:" + name + " type:" + type + " has space.");
				}

				int iToType = Field.getType(toType);
				int iSize = 0;
				
				// Size is trimmed before parsing; an empty size stays 0.
				if(StringUtil.hasLength(size)) {
					iSize = Integer.parseInt(size.trim());
				}
			
				// 숫자 타입의 기본값
				if(( def == null || def.length() == 0) && ( iType == 30 || iType == 40 ||
						iType == 60 || iType == 50 )) {
					// For the four listed type codes an empty default is replaced by "0".
					def = "0";
				}

				Field field = new Field(name, type, iType, iSize, def, format, decimalPoint, iToType, text);
				field.setBlockName(blockName);
				
				if(label != null && label.length() > 0) {
					field.setLabel(label);
				}
				
				if("true".equals(littleEndian)) {
					field.setLittleEndianType(true);
				}
				
				if(propertiesStr != null && propertiesStr.length() > 0) {
					field.setPropertyStr(propertiesStr);
				}

				// 필드에 따른 xpath 정보를 설정한다.
				if(xpath != null && xpath.length() > 0) {
					field.setXpathExpression(xpath);
				}
				
				// ref 기능을 위한 설정
				field.setRefId(xmlDoc.getString("ref"));
				
				list.add(field);
			}
			
			return (Field[])list.toArray(new Field[list.size()]);
		}
		
		// 자바클래스의 프로퍼티 타입으로 필드 정보를 생성한다.
		private Field[] getFieldArray(Class javaClass) throws IntrospectionException {
			// Derives fields from JavaBean properties, with empty format, default and toType, size
			// 0 and decimal point 0.
			BeanInfo info = Introspector.getBeanInfo(javaClass);
			PropertyDescriptor[] properties = info.getPropertyDescriptors();
			List list = new ArrayList();
			
			Field f = null;
			
			for (int i = 0; i < properties.length; i++) {
				String name = properties[i].getName();
				Class typClass = properties[i].getPropertyType();
				
				// A property with no plain type is logged and skipped.
				if(typClass == null) {
					Logger.warn.println(LOG_ID + name + " property[get] does not exist");
					continue;
				}
				
				String type = typClass.getName();
				// 패키지명을 제외한 클래스명
				int typeP = type.lastIndexOf('.');
				
				if(typeP > 0) {
					type = type.substring(typeP + 1);
				}

				String format = "";
				String def = "";
				int decimalPoint = 0;
				String toType = "";
				int iType = Field.getType(type);
				int iToType = Field.getType(toType);
				
				int iSize = 0;
				
				if (iType == -1) {
					// java.lang.Class
					if(!"class".equals(name)) {
						Logger.warn.println(LOG_ID + "클래스필드정보 SKIP " + name + " " + type);
					}
				} else {
					f = new Field(name, type, iType, iSize, def, format, decimalPoint, iToType);
					list.add(f);
				}
			}
			return (Field[])list.toArray(new Field[list.size()]);
		}


		// 프로세스의 쿼리에서 사용하는 필드가 io 블럭에 정의되어 있는지 검증한다.
		private void validateSchema(IOSchema ioschema, Processor processor) throws ResourceException  {
			// Checks the input and output field names of each stored query the processor holds.
			StoredQuery[] query = processor.getStoredQueryArray();
			
			for(int i = 0; i < query.length; i++) {
				String[] inputFieldNames = query[i].getIntputFieldNames();
				isExistInSchema(inputFieldNames, ioschema);

				String[] outputFieldNames = query[i].getOutputFieldNames();
				isExistInSchema(outputFieldNames, ioschema);
			}
		}
		
		private void isExistInSchema(String[] fieldNames, IOSchema ioschema) throws ResourceException {
			for(int i = 0; i < fieldNames.length; i++) {
				// Empty names are ignored, and a name passes if either the input or the output
				// side defines it, so an input-query name may be satisfied by an output field.
				if("".equals(fieldNames[i])) continue;
				
				if(ioschema.getInputField(fieldNames[i]) == null &&
						ioschema.getOutputField(fieldNames[i]) == null) {
					throw new ResourceException("Query property [" + fieldNames[i] + "] is not <field> define. ");
				}
			}
		}

	} // end of BusinessLogicContextProcess

}
