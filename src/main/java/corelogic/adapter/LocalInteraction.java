/*
 * Runs a business logic unit, named by a trcode, on an input DataSet. It either posts the input to
 * a configured external server or delegates to the Interaction of an adapter connection kept by
 * the base LocalConnection. Both execute variants check a shared concurrent-call counter, bind the
 * trcode's IOSchema to input and output, and may begin and commit their own transaction. Once
 * their try block is entered, they raise framework process events in finally. filteringBld picks
 * the external route and refreshes the local definition file, and it must run before
 * executeExternal because it sets the secureKey header value.
 */
package corelogic.adapter;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.Interaction;
import fenlevex.data.cci.SimpleConnectionSpec;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.DataSetBroker;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.http.URLReader;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.pool.cache.CacheManager;
import fenlevex.pool.cache.CacheManagerFactory;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.session.ThreadSession;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.StringUtil;

import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DO 객체에 존재하는 Connection을 이용하여 서비스 로직의 조회, DBMS처리를 수행하는 객체로<br>
 * 로컬 Connection, Transaction처리 없이 간편하게 업무로직을 수행하기 위한 Interact 객체
 * 입니다.
 * 
 */
public class LocalInteraction implements Interaction{	
	private static final String LOG_ID = "<f:LocalInteraction> ";
	/**
	 * Holds the adapter connections keyed by adapter:datasource and any outer transaction manager;
	 * it is null for the instance built by checkExternalBld, which only calls filteringBld.
	 */
	private LocalConnection baseLocalConn;
	private BLContextFactory blCtxFactory;
	/**
	 * Keeps the interaction from the latest delegated execute so close can release it; each
	 * execute, including nested child calls on this object, overwrites it.
	 */
	private Interaction interact; // 요청 진행 중에 사용됨.
	
	/**
	 * Shared by all instances: incremented just before each try block and decremented in its
	 * finally, so it counts calls currently executing, nested child calls included.
	 */
	private static AtomicInteger concurrentExecuteCount = new AtomicInteger(); 
	private Config conf;
	/**
	 * Base URL for the /check, /schema and /process requests.
	 */
	private String externalServerUrl = null;
	
	/**
	 * 생성자 
	 * @param conn 기본 Connection 
	 */
	public LocalInteraction(LocalConnection conn) {
		this();
		baseLocalConn = conn;
	}
	
	private LocalInteraction() {
		blCtxFactory = BLContextFactory.getInstance(); 
		// filterExpress and secureKey are read from this same node at each filteringBld call
		// rather than here.
		conf = Configuration.getInstance().lookup("/resource/corelogic/external-service");
		externalServerUrl = conf.getString("serverUrl");
	}
	
	/**
	 * blKey값 생성을 위함.
	 * @param ds DataSet
	 * @return Object
	 */
	private Object getKeyObject(DataSet ds) {
		// Builds the cache key from the values of the schema's input fields. With field id holding
		// a and b and field nm holding x, the loops give id=|a^|b^nm=|x^. A schema without input
		// blocks yields its name, so every request for it shares one key; a DataSet without a
		// schema uses its toString.
		IOSchema schema = ds.getIOSchema();
		if(schema!=null) {
			Block[] blocks = schema.getInputBlocks();
			if(blocks==null || blocks.length==0) return schema.getName();
			
			StringBuffer buf = new StringBuffer();
			for(Block b:blocks) {
				Field[] fields = b.getFields();
				for(Field f:fields) {
					buf.append(f.getName()).append("=");
					
					int cnt = ds.getCount(f.getName());
					
					for(int j=0;j<cnt;j++) {
						buf.append("|");
						buf.append(ds.get(f.getName(), j));
						buf.append("^");
					}		
				}				
			}
			return buf.toString();
		}

		return ds.toString();
	}
	
	/**
	 * trcode를 처리하는 BLD 실행 인터페이스
	 * @param trcode BLD 식별자
	 * @param input 입력 데이터셋
	 * @return 처리 후의 출력 데이터셋
	 */
	public DataSet execute(String trcode, DataSet input) 
	throws ResourceException{
		Logger.dummy.println(new Logger.JsonView(input, 4, trcode));
		// The counter is read before this call increments it, so the limit is compared against
		// calls already running.
		int cc = concurrentExecuteCount.get();
		
		if(cc > blCtxFactory.getMaxConcurrentRequest())
			throw new ResourceException("Bussiness logic processing is overload. "+cc);
		
		// Runs before the context lookup: it may download the definition file, sets secureKey and
		// decides whether the external server handles this trcode.
		boolean isFiltering = filteringBld(trcode);
		
		ThreadSession.getInstance().addAttribute("useBldList", trcode);
		
		if(!"true".equals(input.getProperty("skip.debugLog")))
			Logger.debug.println("<f:LocalInteraction> execute "+trcode);
		else Logger.dummy.println("<f:LocalInteraction> execute "+trcode);
		
		TransactionManager txManager = null;
		BusinessLogicContext blctx = blCtxFactory.getBusinessLogicContext(trcode);		
		IOSchema schema = blctx.getIOSchema();		
		input.setIOSchema(schema, 0);
		
		// Thrown before the counter is incremented and before the try, so no process events are
		// raised for this failure.
		if(blctx.getResourceAdapter()==null)
			throw new ResourceException(blctx.getName()+"'s adapter is not initialized");
		
		SessionTracer tracer = SessionTracer.getInstance(this, blctx.getResourceAdapter().getName()+" "+trcode);
		tracer.start();
		
		concurrentExecuteCount.incrementAndGet();						// 요청을 처리하는 도중에 카운트를 증가.
		DataSet output = null;
		DataSetBroker broker = null;
		boolean isSuccess = false;
		try {
			// A gettering request, enabled on the input or on the schema's processor, lets
			// identical requests share one result: a result already held by the broker is returned
			// directly, otherwise this call flags itself as the one doing the processing.
			if("true".equals(input.getProperty("gettering.request")) || "true".equals(schema.getProcessor().getProperty("gettering.request"))) {
				broker = schema.getDataSetBroker(input);
				output = broker.getResultDataSet();
				
				if(output!=null) {
					output.setReferenceDataSet(input);
					isSuccess = true;
					
					return output;
				}
				
				broker.setDataProcessStartFlag();
			}
			
			// The external route skips caching, transactions and child calls; its reply is only
			// bound to output slot 1.
			if(isFiltering) {
				DataSet result = executeExternal(trcode, input);
				
				result.setIOSchema(schema, 1);
				isSuccess = true;
				return result;
			}
			
			Connection conn = null;
			Processor prss = schema.getProcessor();
			
			if(prss==null) throw new ResourceException("해당 어댑터 정보를 가져오지 못했습니다. Resource Adapter 설정을 다시 확인하십시오.");
			
			CacheManager cmgr = prss.getCacheManager();
			Object cacheKey=null;
			
			// On a cache hit a clone of the cached DataSet is returned, without opening a
			// connection or transaction.
			if(cmgr!=null) {
				cacheKey = getKeyObject(input);
				
				Object o = cmgr.call(cacheKey);
				
				if(o!=null) {
					DataSet cacheOut = (DataSet)o;
					isSuccess = true;
					return (DataSet)cacheOut.clone();
				}
			}
			
			// A transaction is begun only when the base connection has none; otherwise txManager
			// is cleared so this call neither commits nor rolls back the outer one.
			if(blctx.isTransactionSupport()) {
				txManager = baseLocalConn.getTransactionManager();
				
				if(txManager==null){
					txManager = CoreApplication.getInstance().getTransactionManager();
					txManager.begin();
				}else txManager = null;
			}			
			
			SimpleConnectionSpec connSpec = blctx.createSimpleConnectionSpec(baseLocalConn.getConnectionSpec());
			connSpec.setProperty("trcode", trcode);
			// A non-empty dbms.datasource property overrides the spec's datasource and therefore
			// the connection key too.
			String datasourceNm = input.getProperty("dbms.datasource");
			
			if(datasourceNm!=null && datasourceNm.length()>0)
				connSpec.setProperty("datasource", datasourceNm);
			
			//resource adapter name + datasource name을 key로 가져온다. 
			String connectId = getConnectionId(blctx, connSpec);	
			
			ResourceAdapter ra = blctx.getResourceAdapter();
			// One connection per adapter:datasource key is created lazily, linked back to
			// baseLocalConn and reused by later calls on it.
			conn = baseLocalConn.getConnectionImpl(connectId);
			if(conn==null){
				ConnectionFactory conn_factory = ra.getConnectionFactory();
				
				conn = conn_factory.getConnection(connSpec);
				conn.setBaseConnection(baseLocalConn);
				baseLocalConn.setConnectionImpl(connectId, conn);
			}
			
			interact = conn.createInteraction();
			output = interact.execute(trcode, input);
			
			output.setIOSchema(schema, 1);
			output.setReferenceDataSet(input);

			// For each output row j and each field marked for BLD execution, a child input is
			// built from the field's parameters, using a fixed value or else the output's
			// referenced field at row j. The child trcode runs through this same execute and its
			// result is stored under the field name at row j. With 3 rows and 2 such fields this
			// makes 6 nested calls, each passing the overload check and raising events.
			Field[] bldFields = schema.getBldExecuteFieldArray();
			if(bldFields.length>0) {
				int n = output.getMaxDataSize();

				for(int j=0;j<n;j++){
					for(int i=0;i<bldFields.length;i++){
						String childBldUrl = bldFields[i].getProperty("bld url");
						DataSet childInput = new DataSet();
						int g = bldFields[i].getParameterSize();

						for(int h=0;h<g;h++){
							Field.Parameter param = bldFields[i].getParameter(h);
							String name = param.getName();
							Object val = param.getVal();
							
							if(val==null)val = output.get(param.getFieldName(), j);
							
							childInput.put(name, val);
						}

						DataSet childDs = execute(childBldUrl, childInput);
						output.put(bldFields[i].getName(), childDs, j);
					}
				}
			}

			// Nulling txManager after commit keeps finally from rolling back; if commit throws,
			// the reference remains and finally rolls back.
			if(txManager!=null) {
				txManager.commit();
				txManager = null;
			}
			
			if(cmgr!=null) cmgr.insert(cacheKey, output);
			
			// After a successful run, each cache manager registered under the processor's reset
			// group is reset.
			if(prss.getResetCacheTrName()!=null) {
				String cacheGroup = prss.getResetCacheTrName();
				CacheManagerFactory cft = CacheManagerFactory.getInstance();
				
				// 해당 Cache가 없으면 해당 trcode를 입력으로 갖는 Cache Manager 실행 안됨.
				if(cft.getCacheManagers(cacheGroup)!=null) {
					for(String cmgrName:cft.getCacheManagers(cacheGroup)) {
						cmgr = cft.getCacheManager(cmgrName);
						
						if(cmgr!=null) cmgr.reset();
					}
				}
			}
			
			// Publishes the result to requests sharing the same broker.
			if(broker!=null) broker.setResultDataSet(output);
			
			// schema정보 변경해 놓기.
			input.setIOSchema(schema, 0);
			// Bindings are set once more so the caller gets input on slot 0 and output on slot 1
			// after child calls and caching.
			output.setIOSchema(schema, 1);
			isSuccess = true;			
			
			return output;
		}catch(ResourceException re) {
			// skip.errLog only silences the log; the exception is still rethrown.
			if(!"true".equals(input.getProperty("skip.errLog")))
				Logger.err.println("<f:LocalInteraction> interact err ["+trcode+"]", re);
			
			throw re;
		}
		finally {
			concurrentExecuteCount.decrementAndGet();
			
			// 실패한 실행을 기다리는 같은 요청들은 바로 직접 실행한다.
			if(broker!=null && !isSuccess) broker.setResultDataSet(null);
			
			// Non-null only when this call began a transaction and did not complete its commit.
			if(txManager!=null) txManager.rollback();
			
			// Events carry the trcode under cf.df plus input and output; output stays null on
			// cache hits, on the external route and on failures before a result exists.
			EventObject eventMap = new EventObject();
			
			eventMap.put("cf.df", trcode);
			eventMap.put("input", input);
			eventMap.put("output", output);
			
			FrameworkEventManager em = CoreApplication.getInstance().getFrameworkEventManager();
			em.raiseEvent("cf:corelogicBldProcess", eventMap);
			
			if(isSuccess)
				em.raiseEvent("cf:corelogicBldProcessSuccess", eventMap);					
			else em.raiseEvent("cf:corelogicBldProcessFail", eventMap);			
					
			tracer.end();
			Logger.dummy.println(new Logger.JsonView(output, 5, trcode));	
		} 
	}
	
	/**
	 * Key for baseLocalConn's connection map: adapter jdbc with datasource main gives jdbc:main.
	 */
	private String getConnectionId(BusinessLogicContext blctx, SimpleConnectionSpec connSpec){
		
		return blctx.getResourceAdapter().getName()+":"+connSpec.getProperty("datasource");
	}
	
	/**
	 * Set by filteringBld when a trcode matches the filter and sent as a header by the download
	 * and by executeExternal; empty until the first match.
	 */
	private String secureKey = "";
	
	/**
	 * Client address stored in the thread session, forwarded as X-Forwarded-For when present.
	 */
	private String getClientIp(){
		return (String)ThreadSession.getInstance().getAttribute("ID:clientIp");
	}
	private static LocalInteraction staticInteraction;
	/**
	 * 외부 서버에서 처리할 BLD인지 확인하고 필요하면 BLD 파일을 내려받는다.
	 * @param bldName bldName
	 * @throws ResourceException 예외가 발생합니다.
	 */
	public static void checkExternalBld(String bldName) throws ResourceException{
		// Lazily created instance without a base connection, used only to refresh external
		// definition files.
		if(staticInteraction==null) staticInteraction = new LocalInteraction();
		staticInteraction.filteringBld(bldName);
	}
	
	/**
	 * 외부 서버에서 처리할 BLD인지 확인하고 필요하면 BLD 파일을 내려받는다.
	 * @param bldName bldName
	 * @return boolean
	 * @throws ResourceException 예외가 발생합니다.
	 */
	private boolean filteringBld(String bldName)  
	throws ResourceException{	
		String filter = conf.getString("filterExpress");
		
		// The filter is a prefix: with filterExpress ext/ the name ext/order matches, while order
		// or my/ext/order does not. With no filter text, nothing goes to the external server.
		if(StringUtil.hasText(filter) && bldName.indexOf(filter)==0){			
			secureKey = conf.getString("secureKey");
			
			try{
				String bldRoot = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
				String path = bldName+".xml";
				File f = new File(bldRoot+"/"+path);
				boolean needDownload=false;
				long lastModified = -1;
				// The check reply is the remote file's modification time as text. Empty text
				// leaves -1, so the BLD stays local, and non-numeric text ends in the
				// NOT_FOUND_BLD exception.
				URLReader r = new URLReader(externalServerUrl+"/check/"+path);
				r.setHeaderValue("secureKey", secureKey);
				String txt = r.getContentWhenSuccess("UTF-8");			
				
				if(StringUtil.hasLength(txt))
					lastModified = Long.parseLong(txt.trim());
				
				if(lastModified<0) return false;
				
				// A differing positive time triggers a download; a time of 0 deletes the local
				// copy and downloads nothing; a missing file gets its directories created and is
				// downloaded.
				if(f.exists()){
					if(lastModified>0){
						if(f.lastModified()!=lastModified) needDownload=true;
					}else f.delete();
				}else{
					f.getParentFile().mkdirs();
					needDownload=true;
				}
			
				if(needDownload){					
					String u = externalServerUrl+"/schema/"+path+"?type=http";
					URLReader ur = new URLReader(u);
					
					ur.setHeaderValue("secureKey", secureKey);
					
					String clientIp = getClientIp();
					if(clientIp!=null){
						ur.setHeaderValue("X-Forwarded-For", clientIp);
					}
					
					// A zero-length download is deleted in finally, so no empty definition file
					// remains.
					FileOutputStream fos = new FileOutputStream(f);
					try{
						ur.copy(fos);
					}finally{
						fos.close();
						if(f.length()==0) f.delete();
					}
					Logger.debug.println("create "+path+" "+lastModified);
					// The file takes the server's time so the next check compares equal and skips
					// the download.
					if(lastModified>0)					
						f.setLastModified(lastModified);					
				}
				// true routes the call to executeExternal even when no download was needed.
				return true;
			}catch(IOException ioe){
				Logger.err.println("<f:LocalInteraction>  filteringBld error "+bldName, ioe);
				throw new ResourceException("external server io error", ioe);
			}catch(java.lang.NumberFormatException nfe){
				throw new ResourceException("external server process error." + "NOT_FOUND_BLD");
			}
		}
		return false;
	}
	
	/**
	 * trcode를 처리하는 BLD 실행 인터페이스
	 * @param trcode BLD 식별자
	 * @param input 입력 데이터셋
	 * @param output 출력 데이터셋
	 * @throws ResourceException 예외가 발생합니다.
	 */
	public void execute(String trcode, DataSet input, DataSet output) 
	throws ResourceException{	
		Logger.dummy.println(new Logger.JsonView(input, 4, trcode));
		int cc = concurrentExecuteCount.get();
		
		if(cc > blCtxFactory.getMaxConcurrentRequest())
			throw new ResourceException("Bussiness logic processing is overload. "+cc);
		
		boolean isFiltering = filteringBld(trcode);
		
		ThreadSession.getInstance().addAttribute("useBldList", trcode);
		
		BusinessLogicContext blctx = blCtxFactory.getBusinessLogicContext(trcode);				
		IOSchema schema = blctx.getIOSchema();
		
		// This variant writes into a caller-supplied output: it has no broker, cache, child calls
		// or cache reset, and the output is bound to the schema and to the input before execution.
		input.setIOSchema(schema, 0);			
		output.setIOSchema(schema, 1);
		output.setReferenceDataSet(input);	// 출력보드에 입력 보드를 참조하도록.
		
		SessionTracer tracer = SessionTracer.getInstance(this, blctx.getResourceAdapter().getName()+" "+trcode);
		tracer.start();
		
		if(!"true".equals(input.getProperty("skip.debugLog"))) 
			Logger.debug.println("<f:LocalInteraction> execute "+trcode);
		else Logger.dummy.println("<f:LocalInteraction> execute "+trcode);
		TransactionManager txManager = null;
		
		concurrentExecuteCount.incrementAndGet();
		boolean isSuccess = false;
		try {
			if(isFiltering){
				DataSet result = executeExternal(trcode, input);			
				
				// The external reply is copied into the caller's output because the caller keeps
				// its own reference.
				output.copy(result);
				isSuccess = true;
				
				return;
			}
			
			Connection conn = null;
					
			if(blctx.isTransactionSupport()) {
				txManager = baseLocalConn.getTransactionManager();
				
				if(txManager==null) {
					txManager = CoreApplication.getInstance().getTransactionManager();
					txManager.begin();
				} else txManager = null;
			}
		
			SimpleConnectionSpec connSpec = blctx.createSimpleConnectionSpec(baseLocalConn.getConnectionSpec());
			connSpec.setProperty("trcode", trcode);
			String datasourceNm = input.getProperty("dbms.datasource");
			
			if(datasourceNm!=null && datasourceNm.length()>0)
				connSpec.setProperty("datasource", datasourceNm);
			
			//resource adapter name + datasource name을 key로 가져온다. 
			String connectId = getConnectionId(blctx, connSpec);	
			
			ResourceAdapter ra = blctx.getResourceAdapter();
			conn = baseLocalConn.getConnectionImpl(connectId);
			if(conn==null){
				ConnectionFactory conn_factory = ra.getConnectionFactory();
				
				conn = conn_factory.getConnection(connSpec);
				conn.setBaseConnection(baseLocalConn);
				baseLocalConn.setConnectionImpl(connectId, conn);
			}
			
			interact = conn.createInteraction();
			interact.execute(trcode, input, output);
			
			if(txManager!=null) {
				txManager.commit();
				txManager = null;
			}
			
			input.setIOSchema(schema, 0);
			output.setIOSchema(schema, 1);
			isSuccess = true;
		}catch(ResourceException re) {
			if(!"true".equals(input.getProperty("skip.errLog"))) Logger.err.println("<f:LocalInteraction> interact err ["+trcode+"]", re);
			throw re;
		}
		finally {
			concurrentExecuteCount.decrementAndGet();
			tracer.end();
			
			// Non-null only when this call began a transaction and did not complete its commit.
			if(txManager!=null) txManager.rollback();
			
			EventObject eventMap = new EventObject();
			
			eventMap.put("cf.df", trcode);
			eventMap.put("input", input);
			eventMap.put("output", output);
			
			FrameworkEventManager em = CoreApplication.getInstance().getFrameworkEventManager();
			em.raiseEvent("cf:corelogicBldProcess", eventMap);
			
			if(isSuccess)
				em.raiseEvent("cf:corelogicBldProcessSuccess", eventMap);					
			else em.raiseEvent("cf:corelogicBldProcessFail", eventMap);										
			Logger.dummy.println(new Logger.JsonView(output, 5, trcode));
		} 
    }
	
	private DataSet executeExternal(String trcode, DataSet input) 
	throws ResourceException{
		IOSchema schema = input.getIOSchema();
		
		// The schema is detached before serialization and reattached in finally, so the caller's
		// input keeps its binding even when the request fails.
		input.removeIOSchema();
		try {
			String urlTxt = externalServerUrl+"/process/"+trcode+".obj";
			Logger.debug.println("<f:LocalInteraction> execute "+urlTxt);
			URL url = new URL(urlTxt);
			// The body is the Java-serialized input from writeParameter, posted as an octet stream
			// with the secureKey header.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			   
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("secureKey", secureKey);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
		
			String clientIp = getClientIp();
			if(clientIp!=null){
				conn.setRequestProperty("X-Forwarded-For", clientIp);
			}
			
			OutputStream out = conn.getOutputStream();
			writeParameter(out, input);			
			out.flush();
			
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));			
			// The reply is deserialized through HttpObjectInteraction.REPLY_FILTER; a
			// ResourceException sent by the server is rethrown as is, and any other object is cast
			// to DataSet.
			ois.setObjectInputFilter(HttpObjectInteraction.REPLY_FILTER);
			Object result = ois.readObject();
			
			if(result instanceof ResourceException){
				throw (ResourceException)result;
			}
			DataSet output = (DataSet)result;
			
			out.close();
			ois.close();
			conn.disconnect();
			return output;
		}catch(java.io.IOException ioe) {
			ioe.printStackTrace();
			throw new ResourceException("http object error", ioe);
		}catch(java.lang.ClassNotFoundException cnfe) {
			throw new ResourceException("ClassNotFoundException", cnfe);
		}finally{
			input.setIOSchema(schema, 0);
		}		
	}
	
	private void writeParameter(OutputStream os, DataSet input) 
	throws IOException{
		// The stream is flushed but not closed; the caller flushes and closes the underlying
		// output stream.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(os));
		
		oos.writeObject(input); 
		oos.flush();		
	}
	
	/**
	 * 기본 Connection 리턴
	 * @return LocalConnection
	 */
	public Connection getConnection() {
		// Returns the base LocalConnection, not the adapter connection used for execution.
		return baseLocalConn;
	}
	
	/**
	 * Interaction 종료시키기.
	 * @exception ResourceException 예외가 발생합니다.
	 */
	public void close() 
	throws ResourceException {
		// Closes only the latest delegated interaction.
		if(interact!=null) interact.close();
	}	
	
	/**
	 * 메인 엔트리 
	 * @param args 시작 인자 
	 * @exception Exception 예외가 발생합니다.
	 */

	public static void main(String[] args) throws Exception{
		// Only prints two markers to standard error.
		System.err.println("x");
		
		System.err.println("y");		
	}

}
