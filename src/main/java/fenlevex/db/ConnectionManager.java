/*
 * Turns a logical datasource name into a JDBC Connection. getConnection first asks the thread's
 * JdbcTransactionManager for a connection already bound to the name. Otherwise it resolves the
 * name through conUrlMapping, which is filled from /connectionPool config or setUrlDestination,
 * and then either looks up a DataSource by JNDI or loads, caches and calls a Driver. All state is
 * static, and initialize must run before getConnection because it creates the drivers map.
 * Connections come back wrapped in JdbcConnection, and closeX closes one only when no transaction
 * manager is present.
 */
package fenlevex.db;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.ConfigurationException;
import fenlevex.db.jdbc.CacheDriver;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.service.session.ThreadSession;
import fenlevex.service.transaction.JdbcTransactionManager;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

 public final class ConnectionManager {
 
   private static final String LOG_ID = "<f:ConnectionManager> ";
   private static final String FENLEVEX_DB_PREFIX = "fenlevex:";   
   private static final String JNDI_DB_PREFIX = "java:";
   
   private static final String FENLEVEX_CACHE_JDBC_DRIVER = "fenlevex.db.jdbc.CacheDriver";
 
   /**
    * Holds two kinds of entries: a Driver under a name, and that name's Properties under the name
    * plus "_props". This is why the map is untyped.
    */
   private static Map  drivers;
   /**
    * For JNDI this is the bare default name. Otherwise it is the text after the last colon of the
    * configured default URL.
    */
   private static String defaultUrl = null; // default complet DB Name 
   /**
    * Set only when a non-JNDI setup names a jdbcDriver other than CacheDriver. Used to turn bare
    * names into full JDBC URLs.
    */
   private static String defaultUrlPrefix = null; //default db url - prefix
   /**
    * Prepended to every JNDI lookup, and ends with "/" whenever it is non-empty.
    */
   private static String dsPrefix = "";
   private static boolean useJNDI = false;

   /**
    * Caches the logical name to resolved name mapping, for example "orders" to "fenlevex:orders",
    * so config is read once per name.
    */
   private static Map<String, String> conUrlMapping = CollectionFactory.getDefaultMap();
   
   private ConnectionManager() {
   }
 
   /**
    * Resets drivers, defaultUrl, useJNDI and dsPrefix, while conUrlMapping and defaultUrlPrefix
    * keep their earlier values.
    */
   static void initialize() { //Application 최초로딩시 
     drivers = CollectionFactory.getDefaultMap();
     defaultUrl = null;
     useJNDI = false;
     dsPrefix = "";
     try {
           Config conf = Configuration.lookup("/db");
           defaultUrl = conf.getString("default-datasource","");
       
           if ("jndi".equals(conf.getString("type"))) {
               useJNDI = true;
               
               // For example, a prefix "comp/env" becomes "comp/env/", so the default name "main"
               // is looked up as "comp/env/main".
               dsPrefix = conf.getString("datasource-prefix");
               if(dsPrefix!=null && dsPrefix.length()>0) {
                   /* Java.Naming 루트 안에 java:<prefix>/<name> 같이 데이터소스가 있을 경우
                    * 앞 "java:" 은 jdbc url 이아닌 인식자로 취급된다.
                    * dsPrefix 뒤에 "/" 붙인다
                    */
                   dsPrefix = dsPrefix + "/";                   
               } else {
                   dsPrefix = "";
               }
              Logger.info.println(LOG_ID +" use default DataSource:"+ dsPrefix + defaultUrl) ;
           } else {
               
               // For example, "jdbc:derby:" plus "sample" gives "jdbc:derby:sample", and the text
               // after the last colon leaves "sample".
               defaultUrl = conf.getString("datasource-prefix") +   conf.getString("default-datasource");
               
               int lp = defaultUrl.lastIndexOf(':');
               if (lp>0) defaultUrl = defaultUrl.substring(lp+1);
               
               Logger.info.println(LOG_ID + "setup default datasource:"+ defaultUrl);
               
               String driverNm = conf.getString("jdbcDriver", FENLEVEX_CACHE_JDBC_DRIVER);
               // With a real JDBC driver, the part up to and including the last colon is kept, for
               // example "jdbc:derby:", and prepended to bare names in getConnection.
               if( !"fenlevex.db.jdbc.CacheDriver".equals(driverNm) )  {
                    //실제 기본DB 접속을 defaultUrlPrefix 뒤에 붙여서 사용할 수 있게 한다.
                   String fullUrl = conf.getString("datasource-prefix") +   conf.getString("default-datasource");
                   int lx = fullUrl.lastIndexOf(':');
                   defaultUrlPrefix = fullUrl.substring(0,lx+1);                   
               } 
           }
       }catch(Exception e){
           // Any config failure is only logged, so fields already set earlier in this method keep
           // those values.
           Logger.warn.println(LOG_ID +" read datasource name." , e);
       }
     
   }
 
   /**
    * Registers a fresh CacheDriver instance and the given properties under poolName. getConnection
    * then uses that driver without reading pool config, and getConnPorperties returns these
    * properties.
    */
   public static void registConnectionPool(String poolName, Properties props) throws SQLException {
       try {
           Driver driver = (Driver)(Class.forName(FENLEVEX_CACHE_JDBC_DRIVER).newInstance());
           drivers.put(poolName, driver);
       } catch(IllegalAccessException iae) {
              throw new SQLException( poolName + " regist fail. IllegalAccessException-" + FENLEVEX_CACHE_JDBC_DRIVER);
       } catch(InstantiationException ie) {
              throw new SQLException( poolName + " regist fail. InstantiationException-" + FENLEVEX_CACHE_JDBC_DRIVER);
       } catch(ClassNotFoundException cnfe) {
              throw new SQLException( poolName + " regist fail. ClassNotFoundException-" + FENLEVEX_CACHE_JDBC_DRIVER);                 
       }
       drivers.put( poolName + "_props",  props);
   }
   
 
   /**
    * Returns the cached "_props" entry if there is one. Otherwise it builds user and password from
    * /db, caching them only when user is non-empty. An empty user yields uncached empty
    * Properties, so /db is read again on the next call.
    */
   private static Properties getConnPorperties(String url) throws Exception {  
       Properties props = new Properties();
       
       if ( !drivers.containsKey(url + "_props") ) {
           
           try {
              Config conf = Configuration.lookup("/db");
              String user = conf.getString("user","");
              if (user.length()!=0) {
                  drivers.put(url + "_props", props);
                  props.put("user", user);
                  props.put("password", conf.getString("password"));
              }
           }catch(Exception ee){
               Logger.warn.println(LOG_ID + " getConnPorperties" , ee);
           }
           
      } else {
          props = (Properties)drivers.get(url + "_props");         
      }
      return props;
  } 
   
  public static Connection getConnection() throws SQLException {
       // The default name goes through the same mapping and transaction steps as any other name.
       return getConnection(defaultUrl, null);
   }  
 
   public static Connection getConnection(String url) throws SQLException {
       return getConnection(url, null );
   } 
   
  /**
   * A bound object that is not a DataSource and any naming failure both become SQLException
   * carrying the full path. The tracer ends in finally whether or not the lookup succeeds.
   */
  private static Connection getConectionFromJNDI(String name) throws SQLException {
      final String fullPath = dsPrefix + name;
      
    Logger.dummy.println(LOG_ID +"getConnection [JNDI] " + fullPath);
    
      SessionTracer tracer = SessionTracer.getInstance(ConnectionManager.class,  name);        
      tracer.start();
      try { 
          InitialContext ctx = new InitialContext();         
          DataSource ds = (DataSource)ctx.lookup(fullPath);
          
          if (ds == null) 
              throw new SQLException(fullPath + " DataSource[JNDI] is not exist.");
     
          return ds.getConnection();
     
      } catch(ClassCastException cce) {
          throw new SQLException("ClassCastException:" + fullPath + " " + cce.getMessage());
      } catch(NamingException ne) {
          throw new SQLException("javax.naming.NamingException:"  + fullPath + " " + ne.getMessage());
      } catch(SQLException sqle) {
          throw sqle;
      } finally {
          tracer.end();
      }        
  }
  
   /**
    * Parses "k1=v1;k2=v2" into Properties. If an entry yields fewer than two parts, the index
    * error is caught and logged, and entries parsed before it are kept.
    */
   private static Properties getProperties(String props) {
       Properties prpObj = new Properties();
       
       if (props!=null) {
          try {            
             String[] p = StringUtil.split(props, ";");
             for(int i= 0; i<p.length; i++) {
                 String[] keyVal = StringUtil.split(p[i], "=");
                 prpObj.setProperty(keyVal[0], keyVal[1]);
             }
          } catch(Exception e) {
              Logger.warn.println(LOG_ID + " getProperties err", e);
          }
       }
       
       return prpObj;
   }
   
   public static Connection getConnection(String aUrl, String aDriverName) throws SQLException {
       
       String url = aUrl;
       String driverName = aDriverName;
       
       // 트랜잭션이 설정일경우 관리종료해야 하므로 Pointer 를 설정해놓는다 
       JdbcTransactionManager txManager = null; 
       try {
           //현재 트랜젝션 확인. xml설정일 경우 ConnectionPool에서 확인 한다. 
           txManager = (JdbcTransactionManager)ThreadSession.getInstance().getAttribute("ID:jdbcTxManager");
           if (txManager != null) {
               // All calls in one transaction share one connection, registered under the caller's
               // name before any mapping. This is the same key used by setConnection below.
               Connection conn = txManager.getConnection(url); //to check update before set command. 
               if (conn!=null) {
                   Logger.dummy.println(LOG_ID + "getConnection [TX] " + url);
                    return conn;
               }
           }
           
       } catch (ClassCastException cce) {
           // A session attribute of the wrong type is reported as SQLException.
           throw new SQLException( cce.toString());
           
       }
       
       if (url!=null) {
           
           // Resolution order: cached mapping first. Then a pool with its own "url" gets the
           // "fenlevex:" prefix, which later forces the cache driver. Otherwise the pool's
           // "destination" is used, falling back to the name itself.
           String newName = conUrlMapping.get(url);
           
           if (!StringUtil.hasText(newName)) {
               try {
                   Config conf = Configuration.lookup("/connectionPool/" + url);
                   String jdbcUrl = conf.getString("url");
                   if (StringUtil.hasLength(jdbcUrl)) {
                       newName =  FENLEVEX_DB_PREFIX + url;
                   }else {
                       newName = conf.getString("destination", url);
                   }            
                   
                   if (!StringUtil.hasText(newName)) {
                       Logger.dummy.println(url +  "!!!!!!!!!!!!!!!!"+ aUrl + "!!!!!! NULL !!!!!!!" + newName + "!!!!!!!!!!!!!");
                       newName = url;
                   }
                   
                   conUrlMapping.put(url, newName);
                   
               }catch(ConfigurationException ce) {
                   throw new SQLException(FENLEVEX_DB_PREFIX + ce.getMessage() );
                   
               } catch(Exception eee) {
                       System.err.println("/connectionPool/" + url  + " 이름 오류");
                       eee.printStackTrace();
               }
           }
           
           url = newName;
       }
       // Keeps the resolved name, including any "fenlevex:" prefix, to be passed to the driver as
       // the CF.DB property.
       final String poolConnId = url;
       
       boolean isJNDIConnecion = useJNDI;
       boolean hasFenlevexFrefix = false;
       
       // "fenlevex:" forces the driver path and is stripped. "java:" forces JNDI even when /db is
       // not JNDI. Other names follow the /db type.
       if (url != null && url.indexOf(FENLEVEX_DB_PREFIX)==0 ) {
           isJNDIConnecion = false;
           hasFenlevexFrefix = true;
           url = url.substring(FENLEVEX_DB_PREFIX.length());
           
       } else if (url != null && url.indexOf(JNDI_DB_PREFIX)==0) {
           isJNDIConnecion = true;
       }
       
       // JNDI is skipped when CacheDriver has a pool config for the name. Under a transaction the
       // wrapped connection has autocommit off and is registered under aUrl, so the check at the
       // top returns it on later calls.
       if (isJNDIConnecion && !CacheDriver.isExistPoolConfig(url)) {
           Connection conn = getConectionFromJNDI(url);
           conn = new JdbcConnection(conn);
           if (txManager != null) {               
               conn.setAutoCommit(false);
               txManager.setConnection(aUrl, conn);     
               Logger.dummy.println(LOG_ID +"set JDBC transaction[JNDI] " + url);
           }
           return conn;
       }
 
       SessionTracer tracer = SessionTracer.getInstance(ConnectionManager.class,  url);        
       tracer.start();

       try {
             

           Driver driver = null;
           Properties props = null; 
           // Drivers are cached by name, so only the first use of a name reads its /connectionPool
           // config.
           driver = (Driver)drivers.get(url);
           if(driver==null) {
               
               Config conf = Configuration.lookup("/connectionPool/" + url);
               String driverNm =  conf.getString("driver");
               String isPooling   = conf.getString("pooling");
               
               // Driver choice: a "fenlevex:" name takes CacheDriver. A configured "driver" with
               // pooling "false" connects directly, and any other pooling value takes CacheDriver.
               // With no configured driver and none passed in, the /db jdbcDriver is used.
               if (hasFenlevexFrefix) {
                   driverName = FENLEVEX_CACHE_JDBC_DRIVER;
               }
               
               if (driverNm!=null && driverNm.length( )> 0) {
                   if ("false".equals(isPooling) ) {
                       driverName = driverNm;
                       String prps = conf.getString("props");
                       props = getProperties(prps);
                       props.setProperty( "CF.DB", poolConnId);
                       // The properties are stored under the pool name. Then url becomes the real
                       // JDBC URL, so the driver cached below sits under that URL.
                       drivers.put( url + "_props",  props);
                       
                       url = conf.getString("url");
                       
                   } else {
                       driverName = FENLEVEX_CACHE_JDBC_DRIVER;
                   }
               }
               else if ( driverName == null ) {
                   //get default jdbc driver from common database properties
                   driverName = Configuration.lookup("/db").getString("jdbcDriver");
               }   
               
               if ( driverName == null ) {
                   throw new SQLException(url + " jdbcDriver is not defined");
               }
                 
               Logger.dummy.println(LOG_ID + url + " : " + driverName);                
                 
               driver = ( Driver )(Class.forName(driverName).newInstance());
               drivers.put( url, driver);                  
           }

           // The Properties object may be the cached one, so CF.DB is written into the shared
           // cached object.
           if( props == null ) {
               props = getConnPorperties(url);
               props.setProperty( "CF.DB", poolConnId);
           }
           // For example, prefix "jdbc:derby:" with name "reports" gives "jdbc:derby:reports". The
           // default name and names already containing a colon are left unchanged.
           if(defaultUrlPrefix!=null && !defaultUrl.equals(url) && url.indexOf(':') < 0) {               
               url = defaultUrlPrefix + url;               
          }
         
         // Under JDBC, Driver.connect returns null when the driver does not accept the URL, which
         // the next line turns into an error.
         Connection conn = driver.connect( url, props );
         
         if ( conn == null) throw new SQLException("get connection fail. url:" + url );
     
         //jdbc:mysql:replication
         if( url.indexOf("jdbc:mysql:replication") == 0) {
             Properties pros = new Properties();
             pros.setProperty("readOnlyMode", "auto");
             conn = new JdbcConnection(conn, pros);
         } else {
             conn = new JdbcConnection(conn);         
         }

         //프레임워크에서 지정된 Transaction Connection을 사용한다. 만약 hibernate 도 같은 Source를 사용한다면 DataSource를 통해서 가져간다.
         if (txManager != null) {               
             // The transaction manager now owns this connection, which is why closeX leaves it
             // open.
             conn.setAutoCommit(false);
             txManager.setConnection(aUrl, conn);
             Logger.dummy.println(LOG_ID + "getConnection [JDBC-TX] "+ url + " " + conn);
         }  else {
         //jdbc URL을 이용해서 가져온경우 autocommit 모드를 필요에 의해 설정한다.
         //만약 JDBC로 처리된 트랜젝션 처리가 끝난 후에 freemarker 같은 tag lib를 실행하려면 해당 DB Connection이 끝나지 않았다면 
         //synchronized 되었다. 그래서 JDBC의 DB Update Command 수행시에는 autocommit=true 를 한다. 
         //하지만 catch datasource 는 콘넥션풀로부터 가져오기 때문에 SessionTracking 이 가능하다.(--동일 Tread 인 경우)
              if(!isJNDIConnecion)
                conn.setAutoCommit(true);
              Logger.dummy.println(LOG_ID +"getConnection [JDBC] "+ url + " " + conn);
         }
             
         return conn;
               
       } catch (SQLException se) {
           throw se;          
           
       } catch (Exception e) {
           e.printStackTrace();
           // Class loading, instantiation and config errors are all rethrown as SQLException, with
           // only the exception text kept.
           throw new SQLException(e.toString());           
           
       } finally {
           tracer.end();
       }
   }
   
   
  /**
   * Anything other than closing happens only outside a transaction. A null connection throws
   * inside the try and is just logged.
   */
  public static void closeX(Connection conn) {
      /*
       * 만약 ConnectionManager로 부터 JDBC Connection을 사용하여서 
       * 작업시간전구간에 해당 트랜젝션 Tracking이 필요하다면, 해당 Connection 은 처리가 끝난 후에 
       * 트랜젝션 매니져로부터 종료해야 한다. 
        */
      JdbcTransactionManager txManager = null;      
      txManager = (JdbcTransactionManager)ThreadSession.getInstance().getAttribute("ID:jdbcTxManager");
      if(txManager!=null) {
        //트랜젝션 설정이면 닫히면 안된다.
        return;
      }
      
      //트랜젝션 설정이 아닌경우만 닫는다.
      try {
          if (!conn.isClosed()) conn.close();
      }catch(Exception ex){
          Logger.warn.println(LOG_ID+" Close Failed.",ex);
      } 
  }
  
  
  /**
   * 
   * @param url database url
   * @param newUrl DB가 실제로 가지고 있는 이름
   */
  public static void setUrlDestination(String url, String newUrl) {
      if (!StringUtil.hasText(newUrl)) {
        Logger.warn.println(LOG_ID +"setUrlDestination value error "+ url);
          return;
      } 
      Logger.info.println(LOG_ID +"setUrlDestination "+ url + "=[" + newUrl + "]");
      
      int idx = newUrl.indexOf( JNDI_DB_PREFIX);
      if (idx==0 && useJNDI) {
          idx = newUrl.lastIndexOf( "/");   
          newUrl = newUrl.substring(idx+1);
      }
      
      if (!StringUtil.hasText(newUrl)) {
          Logger.dummy.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! NULL  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + newUrl + "!!!!!!!!!!!!!X");
          Logger.warn.println(LOG_ID +"setUrlDestination value error " + url + "=["+ newUrl + "]");
          return;          
      } 
      
      conUrlMapping.put(url, newUrl);
  }
  
  public static void removeUrlDestination(String url) {
      Logger.info.println(LOG_ID +"removeUrlDestination "+ url);      
      // The next getConnection for this name resolves it again from config.
      conUrlMapping.remove(url);
  }
  
  /**
   * True only when the name maps to a different name, so "a" mapped to "a" returns false.
   */
  public static boolean existUrlDestination(String url) {
      Object result = conUrlMapping.get(url);
      if (result != null && !url.equals(result) ) return true;
      return false;
  }  
  
   
   public static void main(String[] args) {
        conUrlMapping.put("x", " ");
        conUrlMapping.remove("x");
        Object x = conUrlMapping.get("x");
        
        System.err.println("x=>" + x +"<");
        
        // The text after the last slash here is a single space, so the output is "> <".
        String newUrl  = "java:/test/ ";
        int idx = newUrl.indexOf(JNDI_DB_PREFIX);
        if (idx==0) {
            idx = newUrl.lastIndexOf( "/");   
            newUrl = newUrl.substring(idx+1);
        }
        System.err.println( ">" + newUrl +"<");
       
    }
   
}
