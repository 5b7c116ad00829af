/*
 * Mirrors one remote file across several file servers by running the RemoteFile socket protocol on
 * each connection in step. Parallel arrays hold one socket, with its buffered and data streams,
 * per server, indexed like the ip and port arrays. Each request writes the same mode byte to every
 * server, then reads each server's reply in order so all streams stay aligned; where a reply is
 * returned, the last server's answer wins. close marks the object closed; after that, length,
 * delete, getName and the stream getters reconnect and resend the file info, and the first three
 * close again when done.
 */
package fenlevex.io.fileserver.remote;

import fenlevex.io.fileserver.FileHandler;
import fenlevex.log.Logger;
import fenlevex.util.ArrayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

public class MultiRemoteFile implements Serializable, RemoteFileHandler, FileHandler {
	private final static String LOG_ID = "<af:RemoteFile> ";
	private String ip[];
	private int port[];
	private String dir;
	private String filename;
	
	private Socket[] sock;
	private InputStream[] in;
	private OutputStream[] out;
	private DataInputStream[] dataIn;
	private DataOutputStream[] dataOut;
	
	private boolean invokeCloseMethod = false;

	/**
	 * The arrays are sized from ip, so port needs at least as many entries.
	 */
	public MultiRemoteFile(String ip[], int port[], String dir, String filename) throws IOException {
		this.ip = ArrayUtil.clone(ip);
		this.port = ArrayUtil.clone(port);
		this.dir = dir;
		this.filename = filename;
		
		sock = new Socket[ip.length];
		in = new InputStream[ip.length];
		out = new OutputStream[ip.length];
		dataIn = new DataInputStream[ip.length];
		dataOut = new DataOutputStream[ip.length];
		connect(ip, port);
	}

	private void connect(String[] ips, int[] ports) throws IOException {
		for(int i=0; i<ips.length; i++){
			sock[i] = new Socket(ips[i], ports[i]);
			// A read blocks for at most 30 seconds before throwing SocketTimeoutException.
			sock[i].setSoTimeout(30*1000);
			out[i] = new BufferedOutputStream(sock[i].getOutputStream(), 2048);
			in[i] = new BufferedInputStream(sock[i].getInputStream(), 2048);
			dataIn[i] = new DataInputStream(in[i]);
			dataOut[i] = new DataOutputStream(out[i]);
			Logger.debug.println(LOG_ID + "connected to " + ips[i] + ":" + ports[i]);
		}
		
		sendFileInfo();
	}
	
	/**
	 * Each connection must start with dir and then filename, in writeUTF form, before any mode
	 * byte is sent.
	 */
	private void sendFileInfo() throws IOException{
		for(int i=0; i<sock.length; i++){
			dataOut[i].writeUTF(dir);
			dataOut[i].writeUTF(filename);
			dataOut[i].flush();
		}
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
			long r = 0;
			for(int i=0; i<sock.length; i++){
				// Every server's 8-byte reply must be read to keep its stream in step, but only
				// the last one is returned, so lengths 10 and 12 give 12.
				r = dataIn[i].readLong();
			}
			return r;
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
		for(int i=0; i<sock.length; i++){
			try {
				// write(-1) sends the byte 0xFF; an error on one server is ignored so the rest
				// still close.
				out[i].write(-1);
				out[i].flush();
				sock[i].close();
			} catch (Exception e) {
			} finally {
				invokeCloseMethod = true;
			}
		}
	}

	private void setMode(int mode) throws IOException {
		for(int i=0; i<sock.length; i++){
			out[i].write(mode);
			out[i].flush();
		}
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
		for(int i=0; i<sock.length; i++){
			// Each server must answer with the single END byte (100); the first server that does
			// not causes a throw with its address in the message.
			if (in[i].read() != END)
				throw new IOException("file not saved on " + ip[i] + ":" + port[i] + ": " + dir + "/" + filename);
		}
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#getUniqueFileName()
	 */
	public String getUniqueFileName() throws IOException{
		// Does not reconnect, so it needs a connection that has not yet been closed; the last
		// server's name is returned.
		setMode(GET_UNIQUE);
		String r = "";
		for(int i=0; i<sock.length; i++){
			r = dataIn[i].readUTF();
		}
		return r;
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.io.fileserver.FileHandler#delete()
	 */
	public boolean delete() throws IOException{
	try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			// Returns true as soon as the mode byte is sent; no reply from the servers is read.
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
			String r = "";
			for(int i=0; i<sock.length; i++){
				r = dataIn[i].readUTF();
			}
			return r;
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
		setMode(WRITE_STREAM);
		byte[] buf = new byte[4096];
		int len=0;
		// The parameter named in hides the socket input field, and receiveEnd still reads the
		// sockets; 4 KB chunks are copied until the source returns -1, with each chunk written to
		// every server in index order.
		while ((len = in.read(buf)) > 0) {
			int i=0;
			try{
				for(; i<sock.length; i++){
					out[i].write(buf, 0, len);
				}
			}catch(IOException ioe){
				// i tells which server failed; the servers before it have already received this
				// chunk.
				Logger.err.println(i + " 번째 socket 오류");
				throw ioe;
			}
		}
		for(int i=0; i<sock.length; i++){
			out[i].flush();
		}

		Logger.debug.print(LOG_ID + "setContent END");

		receiveEnd();
	}

	public InputStream getInputStream(int idx) throws IOException {
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			// READ_STREAM goes to every server, but only the stream at idx is handed out, and the
			// other connections stay open.
			setMode(READ_STREAM);
			// left open: the caller uses the stream, closing it ends the connection
			return in[idx];
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	
	public InputStream getInputStream() throws IOException{
		// Defaults to the first server.
		return getInputStream(0);
	}
	
	public OutputStream getOutputStream() throws IOException{
		return getOutputStream(0);
	}
	
	public OutputStream getOutputStream(int idx) throws IOException{
		try {
			if (invokeCloseMethod){
				connect(ip, port);
			}
			// WRITE_STREAM goes to every server, yet bytes written to the returned stream reach
			// only server idx.
			setMode(WRITE_STREAM);
			// left open: the caller uses the stream, closing it ends the connection
			return out[idx];
		} catch (IOException ioe) {
			throw ioe;
		}
	}
}
