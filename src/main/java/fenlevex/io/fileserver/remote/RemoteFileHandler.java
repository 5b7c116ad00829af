/*
 * Protocol codes shared by the remote file clients: each mode is sent as one byte, and END is the
 * byte a server answers with after saving content.
 */
package fenlevex.io.fileserver.remote;

public interface RemoteFileHandler {
	public static final byte ETX = 0x03; 
	public static final int READ = 0;
	public static final int READ_STREAM = 1;
	public static final int WRITE = 2;
	public static final int WRITE_STREAM = 3;
	public static final int DELETE = 4;
	public static final int UPDATE = 5;
	public static final int GET_UNIQUE = 10;
	public static final int GET_NAME = 20;
	public static final int GET_LENGTH = 30;
	public static final int END = 100;
}
