/*
 * Sends a DataSet as a Java-serialized object in an HTTP POST to the server path for a transaction
 * code. It reads back one serialized object, which is either the output DataSet or a
 * ResourceException to rethrow. Replies are read through a class filter. The session header value
 * is computed once and shared by every instance.
 */
package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.util.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpObjectInteraction implements Interaction{
	/** what a reply may hold: a DataSet of plain values, or the error of the call */
	static final ObjectInputFilter REPLY_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.util.*;java.math.*;java.sql.*;java.io.*;java.rmi.RemoteException;fenlevex.**;corelogic.**;!*");
	/**
	 * Static and filled lazily on the first execute, so every interaction in the JVM sends the
	 * same header value.
	 */
	private static String sessionKey = null;
    private HttpObjectConnection base_conn;

	public HttpObjectInteraction(HttpObjectConnection conn) {
		base_conn = conn;
	}

	public DataSet execute(String trcode, DataSet input) throws ResourceException {
		try {
			URL url = new URL(base_conn.getBldServerUrl()+"/corelogic/process/"+trcode+".obj");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if(sessionKey == null)
			      sessionKey = SecurityUtil.encrypt("cfSessionKey");
			conn.setRequestProperty("cfSessionKey",sessionKey);	
			// The call's start time in milliseconds is sent as a request header.
			long etime = System.currentTimeMillis();
			conn.setRequestProperty("fenlevex.execute.time",String.valueOf(etime));
			OutputStream out = conn.getOutputStream();
			this.writeParameter(out, input);
			out.flush();
			// The filter is set before readObject, so a reply whose classes fall outside the
			// listed packages is rejected while it is being read.
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
			ois.setObjectInputFilter(REPLY_FILTER);
			Object result = ois.readObject();
			// A server-side failure comes back as a serialized ResourceException and is thrown to
			// the caller as is.
			if(result instanceof ResourceException)
				throw (ResourceException)result;
			DataSet output = (DataSet) result;
			out.close();
			ois.close();
			conn.disconnect();
			return output;
		} catch (IOException ioe) {
			throw new ResourceException("http object error", ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new ResourceException("ClassNotFoundException", cnfe);
		}
	}

	/**
	 * 将输入DataSet序列化写入输出流
	 * @param os
	 * @param input
	 * @throws IOException
	 */
	private void writeParameter(OutputStream os, DataSet input)
			throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(os));
		oos.writeObject(input);
		oos.flush();
	}

	/**
	 * Runs the remote call and then copies the returned DataSet into the caller's output.
	 */
	public void execute(String trcode, DataSet input, DataSet output)throws ResourceException {
		DataSet outDs = this.execute(trcode, input);
		output.copy(outDs);
	}

	public Connection getConnection(){
		return base_conn;
	}
	
	public void close() throws ResourceException{
		
	}
}
