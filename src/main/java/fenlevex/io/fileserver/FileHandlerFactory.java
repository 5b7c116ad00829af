/*
 * Builds FileHandler objects for an upload folder, on local disk or on a remote file server as the
 * configuration chooses. getInstance makes a new factory on each call, reading the /FileHandler
 * settings and, in local mode, the site document root. createFileHandler picks the handler type by
 * mode and, unless overwrite is on, switches to a handler for a name the store reports as free. A
 * separate map lets callers register handlers and look them up by key.
 */
package fenlevex.io.fileserver;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.io.SmartFile;
import fenlevex.io.fileserver.remote.RemoteFile;
import fenlevex.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FileHandlerFactory {
	
	private final static String LOG_ID = "<af:FileHandlerFactory> ";
	
	private final static int LOCAL = 0;
	private final static int REMOTE = 1;
	
	private String upload_dir;
	private String fileServerIp = "localhost";
	private int fileServerPort = 9999;
	private int mode = LOCAL;
	private boolean isOverwrite = true;
	private Map fhMap = new HashMap();
	
	/**
	 * If the config lookup fails, mode keeps its LOCAL default and upload_dir keeps the raw dir;
	 * the error is only logged.
	 */
	private FileHandlerFactory(String dir){
		upload_dir = dir;
		try{
			Config conf = Configuration.lookup("/FileHandler");
			fileServerIp = conf.getString("ip","localhost");
			fileServerPort = conf.getInt("port",9999);
			
			if(conf.getBoolean("useLocalDisk",true)){
				mode = LOCAL;
				conf = Configuration.lookup("/site");
				// This is a plain string join: documentRoot /var/www and dir /upload give
				// /var/www/upload, so dir needs its own leading separator.
				upload_dir = conf.getString("documentRoot")+dir;
				
				Logger.debug.println(LOG_ID+"save local dir:"+upload_dir);
			
			}else{
				mode = REMOTE;
				Logger.debug.println(LOG_ID+"ip="+fileServerIp+"/port="+fileServerPort);
			}
		}catch(Exception e){
			Logger.err.println(LOG_ID+"read RemoteFileServer config err", e);
		}
	}
	
	public void setOverwrite(boolean isOverwrite){
		this.isOverwrite = isOverwrite;
	}
	
	public static FileHandlerFactory getInstance(String upload_dir){
		return new FileHandlerFactory(upload_dir);
	}
	

	public void setFileHandler(String key, FileHandler fh){
		fhMap.put(key, fh);
	}
	
	/**
	 * A null or empty key returns null, as does a key that was never registered.
	 */
	public FileHandler getFileHandler(String key) throws IOException{
		if(key==null || key.length()==0)
			return null;
		
		return (FileHandler)fhMap.get(key);
	}
	
	
	public FileHandler createFileHandler(String filename) throws IOException{
		FileHandler handler=null;
		switch (mode) {
			case LOCAL :
				handler = new SmartFile(upload_dir, filename);
				break;
			case REMOTE :
				handler = new RemoteFile(fileServerIp, fileServerPort, upload_dir, filename);
				break;
			default:
				throw new IOException("mode is error. "+mode);
		}
		
		// With overwrite on, the name is used as given even if a file with that name already
		// exists.
		if(isOverwrite)
			return handler;

		String uniqueName = handler.getUniqueFileName();
		// A matching name means there is no clash; otherwise a second handler is made for the
		// unique name, so getName X with unique name Y gives a handler for Y.
		if(handler.getName().equals(uniqueName)){
			return handler;	
		}
		
		switch (mode) {
			case LOCAL :
				handler = new SmartFile(upload_dir, uniqueName);
				break;
			case REMOTE :
				handler = new RemoteFile(fileServerIp, fileServerPort, upload_dir, uniqueName);
				break;
			default:
				throw new IOException("mode is error. "+mode);
		}		
		
		return handler;	
		
	}
}
