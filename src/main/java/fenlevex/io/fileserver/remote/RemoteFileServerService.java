/*
 * Wraps RemoteFileServer as a daemon service: the setters configure port (default 9999), root and
 * read-only, startService builds and runs the server, blocking in its accept loop, and stopService
 * stops it.
 */
package fenlevex.io.fileserver.remote;

import fenlevex.service.UserDaemonService;

public class RemoteFileServerService extends UserDaemonService {
	
	private int port = 9999;
	private String uploadRootDir = "";
	private boolean isReadonly = false;
	private RemoteFileServer server;
 	
	public void setPort(int port) {
		this.port = port;
	}

	public void setReadonly(boolean isReadonly) {
		this.isReadonly = isReadonly;
	}

	public void setUploadRootDir(String uploadRootDir) {
		this.uploadRootDir = uploadRootDir;
	}

	@Override
	public void startService() throws Exception {
		server = new RemoteFileServer(port, uploadRootDir, isReadonly);
		server.start();
	}

	@Override
	public void stopService() {
		server.stop();
	}

}
