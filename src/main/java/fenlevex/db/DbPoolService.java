package fenlevex.db;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.db.jdbc.CacheDriver;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.util.StringUtil;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;

public class DbPoolService extends AbstractService implements CoreService {
    private int listenPort = 1527;
    private NetworkServerControl server = null;  
    private boolean enableNetworkDerby = false;

    public String getName() {
        return "DbPooling Service";
    }
    
    public void setEnableNetworkDerby(boolean enableNetworkDerby) {
        this.enableNetworkDerby = enableNetworkDerby;
    }
    
    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public void start() throws Exception {    
        
        if (this.enableNetworkDerby) {
            this.server = new NetworkServerControl(InetAddress.getByName("localhost"), this.listenPort);
            this.server.start(null);
            Logger.sys.println("<Embedded DerbyNetworkServer start. listen:" + this.listenPort);
        }
                
        status = 1;
        ConnectionManager.initialize();
        List<String> connectPoolNames = Configuration.getInstance().getChildString("/connectionPool");
        Config conf;
        for(String url : connectPoolNames) {                
            try {
                
                conf = Configuration.getInstance().lookup("/connectionPool/" + url);
                //url이 없거나 initialCapacity가 0 이하이면 실제로 접속하지 않는다. 
                if( !StringUtil.hasText(conf.getString("url")) || conf.getInt("initialCapacity",1)<=0) continue;
                
                Connection conn = ConnectionManager.getConnection(url);
                conn.close();
                Logger.info.println("<f:DbPoolService> connection test OK:" + url );
                
            }catch(Exception e) {
                e.printStackTrace();
                Logger.warn.println("<f:DbPoolService> connection test fail:" + url);
            }
        }
        status = 2;
    }

    public void stop() throws Exception {    
        status = 3;
        CacheDriver.stopExecute();
        
        if (server!=null) server.shutdown();

        status = 0;
    }    
     
    
}
