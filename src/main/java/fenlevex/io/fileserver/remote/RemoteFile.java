/*
 * Client for one file on a remote file server, over a TCP socket. connect sends the folder and
 * file name; after that, each call writes a one-byte mode code from RemoteFileHandler and reads
 * the reply: a long for the length, UTF strings for names, and an END byte after uploaded content.
 * close sends the byte 0xFF and closes the socket. From then on, length, delete and getName open a
 * fresh connection for each call and close it again, while the stream getters reopen the
 * connection and leave it open.
 */
package fenlevex.io.fileserver.remote;

import fenlevex.io.fileserver.FileHandler;
import fenlevex.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteFile implements RemoteFileHandler, FileHandler {
	private final static String LOG_ID = "<af:RemoteFile> ";
	private String ip;
	private int port;
	private String dir;
	private String filename;
	
	private Socket sock;
	private InputStream in;
	private OutputStream out;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;
	
	private boolean invokeCloseMethod = false;

	public RemoteFile(String ip, int port, String dir, String filename) throws IOException {
		this.ip = ip;
		this.port = port;
		this.dir = dir;
		this.filename = filename;		
		connect(ip, port);
	}

	private void connect(String ip, int port) throws IOException {
		sock = new Socket(ip, port);
		// The 2 KB buffers hold mode bytes and headers until a flush sends them.
		out = new BufferedOutputStream(sock.getOutputStream(), 2048);
		in = new BufferedInputStream(sock.getInputStream(), 2048);
		dataIn = new DataInputStream(in);
		dataOut = new DataOutputStream(out);
		Logger.debug.println(LOG_ID + "connected to " + ip + ":" + port);
		// Runs on every reconnect too, so the server always gets dir and filename before any mode
		// byte.
		sendFileInfo();
	}
	
	private void sendFileInfo() throws IOException{
		dataOut.writeUTF(dir);
		dataOut.writeUTF(filename);
		dataOut.flush();
		Logger.debug.println(LOG_ID + "send File Info. dir=" + dir + ", filename=" + filename);
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#length()
	 */
	public long length() throws IOException{
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			setMode(GET_LENGTH);
			// Reads the 8-byte big-endian long that the server sends back.
			return dataIn.readLong();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (invokeCloseMethod){
				close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#close()
	 */
	public void close() {
		try {
			// write(-1) sends the single byte 0xFF; failures are ignored and the object is still
			// marked closed.
			out.write(-1);
			out.flush();
			sock.close();
		} catch (Exception e) {
		} finally {
			invokeCloseMethod = true;
		}
	}

	private void setMode(int mode) throws IOException {
		out.write(mode);
		out.flush();
		Logger.debug.println(LOG_ID + "setMode[" + mode + "] \t" + getModeName(mode));

	}

	private String getModeName(int mode) {
		switch (mode) {
			case READ :
				return "READ";
			case READ_STREAM :
				return "READ_STREAM";
			case WRITE :
				return "WRITE";
			case WRITE_STREAM :
				return "WRITE_STREAM";
			case DELETE :
				return "DELETE";
			case UPDATE :
				return "UPDATE";
			case GET_UNIQUE :
				return "GET_UNIQUE";
			case GET_NAME :
				return "GET_NAME";
			case GET_LENGTH :
				return "GET_LENGTH";
		}
		return "NOT SET";
	}

	private void receiveEnd() throws IOException {
		// One byte equal to END (100) confirms the save; any other byte, or -1 at end of stream,
		// throws.
		if (in.read() != END)
			throw new IOException("file not saved: " + dir + "/" + filename);
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#getUniqueFileName()
	 */
	public String getUniqueFileName() throws IOException{
		// Does not reconnect, so it needs the connection still open; FileHandlerFactory calls it
		// right after creating the handler.
		setMode(GET_UNIQUE);
		return dataIn.readUTF();
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#delete()
	 */
	public boolean delete() throws IOException{
	try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			// Returns true as soon as the mode byte is sent; the server's answer is not read.
			setMode(DELETE);
			return true;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (invokeCloseMethod){
				close();
			}
		}
	}
	
/* (non-javadoc)
 * @see fenlevex.io.fileserver.FileHandler.getName()
 */
public String getName() throws IOException{
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			setMode(GET_NAME);
			return dataIn.readUTF();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (invokeCloseMethod){
				close();
			}
		}
	}
	
	/* (non-javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#setContent(java.io.InputStream)
	 */
	public void setContent(InputStream in) throws IOException {
		// Does not reconnect. The parameter named in hides the socket input field, and receiveEnd
		// still reads the socket after the upload is flushed.
		setMode(WRITE_STREAM);
		byte[] buf = new byte[4096];
		int len=0;
		// Copies 4 KB at a time until the source returns -1.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		out.flush();

		Logger.debug.print(LOG_ID + "setContent END");

		receiveEnd();
	}
	/* (non-javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			setMode(READ_STREAM);
			// left open: the caller uses the stream, closing it ends the connection
			return in;
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	
	public OutputStream getOutputStream() throws IOException{
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			setMode(WRITE_STREAM);
			// left open: the caller uses the stream, closing it ends the connection
			return out;
		} catch (IOException ioe) {
			throw ioe;
		}
	}
}
