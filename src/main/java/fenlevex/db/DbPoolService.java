/*
 * Starts and stops database pooling as a service. start optionally launches an embedded Derby
 * network server on localhost, initializes ConnectionManager, and opens and closes one connection
 * per configured pool as a check. It then runs an optional SQL file against the default
 * datasource. stop shuts down CacheDriver and then the Derby server. status moves through STARTING
 * to RUNNING and through STOPPING to STOPPED.
 */
package fenlevex.db;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.db.jdbc.CacheDriver;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;

public class DbPoolService extends AbstractService implements CoreService {
    /**
     * The Derby network server port, used only when the network server is enabled.
     */
    private int listenPort = 1527;
    private NetworkServerControl server = null;  
    private boolean enableNetworkDerby = false;
    private String initSqlFile = null;

    public String getName() {
        return "DbPooling Service";
    }
    
    public void setEnableNetworkDerby(boolean enableNetworkDerby) {
        this.enableNetworkDerby = enableNetworkDerby;
    }
    
    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * 시작할 때 기본 datasource 에 실행할 SQL 파일(';' 로 구분). 이미 있는 테이블 등의 오류는 건너뛴다.
     */
    public void setInitSqlFile(String initSqlFile) {
        // The path is resolved through Configuration.getSystemValue before it is stored.
        this.initSqlFile = Configuration.getSystemValue(initSqlFile);
    }

    public void start() throws Exception {    
        
        if (this.enableNetworkDerby) {
            // Started before the pool checks, so pools pointing at this server can connect in the
            // loop below.
            this.server = new NetworkServerControl(InetAddress.getByName("localhost"), this.listenPort);
            this.server.start(null);
            Logger.sys.println("<Embedded DerbyNetworkServer start. listen:" + this.listenPort);
        }
                
        status = AbstractService.STARTING;
        // Must come before any getConnection, because it creates the driver map that getConnection
        // reads.
        ConnectionManager.initialize();
        List<String> connectPoolNames = Configuration.getInstance().getChildString("/connectionPool");
        Config conf;
        for(String poolName : connectPoolNames) {                
            try {
                
                conf = Configuration.getInstance().lookup("/connectionPool/" + poolName);
                //url이 없거나 initialCapacity가 0 이하이면 실제로 접속하지 않는다. 
                if( !StringUtil.hasText(conf.getString("url")) || conf.getInt("initialCapacity",1)<=0) continue;
                
                Connection conn = ConnectionManager.getConnection(poolName);
                conn.close();
                Logger.info.println("<f:DbPoolService> connection test OK:" + poolName );
                
            }catch(Exception e) {
                e.printStackTrace();
                // A failing pool is only logged, the loop goes on, and start still reaches
                // RUNNING.
                Logger.warn.println("<f:DbPoolService> connection test fail:" + poolName);
            }
        }
        if (StringUtil.hasText(initSqlFile)) {
            try {
                runInitSql();
            } catch (Exception e) {
                // A failed init file is logged and does not stop start.
                Logger.warn.println("<f:DbPoolService> init sql fail:" + initSqlFile, e);
            }
        }
        status = AbstractService.RUNNING;
    }

    private void runInitSql() throws IOException, SQLException {
        // Each ';'-separated chunk is run as one statement, so a ';' inside a string literal
        // splits that statement.
        String[] sqls = StringUtil.split(new String(Files.readAllBytes(Paths.get(initSqlFile)), "UTF-8"), ";");
        Connection conn = ConnectionManager.getConnection();
        try {
            Statement stmt = conn.createStatement();
            for (String sql : sqls) {
                if (!StringUtil.hasText(sql)) continue;
                try {
                    // Statements run one by one on the default connection, so one failure does not
                    // stop the rest.
                    stmt.execute(sql.trim());
                    Logger.info.println("<f:DbPoolService> init sql:" + sql.trim());
                } catch (SQLException e) {
                    Logger.debug.println("<f:DbPoolService> init sql skip:" + e.getMessage());
                }
            }
            stmt.close();
        } finally {
            conn.close();
        }
    }

    public void stop() throws Exception {    
        status = AbstractService.STOPPING;
        // Cached pools are stopped before the Derby server is shut down.
        CacheDriver.stopExecute();
        
        if (server!=null) server.shutdown();

        status = AbstractService.STOPPED;
    }    
     
    
}
