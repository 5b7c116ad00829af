/*
 * Moves DataSets and errors as Java serialization streams. A request body is read as one
 * serialized DataSet, and each result or Throwable is written as one serialized object through
 * writeObject. getMode reports stream mode, so callers use the OutputStream overloads, and the
 * content type is a generic binary one.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;

import corelogic.transform.ErrorTransformer;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Java 직렬화 Transformer (transform.obj)
 * <p>
 * 직렬화된 입력 DataSet 을 읽고 출력 DataSet 이나 오류(ResourceException)를 직렬화하여 보낸다.
 * HttpObjectInteraction, LocalInteraction 의 원격 실행이 사용한다.
 */
public class ObjectTransformerImpl extends TransformerBase implements ErrorTransformer, HttpRequestTransformer
{
	public int getMode()
	{
		return MODE_STREAM;
	}

	public String getContentType()
	{
		return "application/octet-stream";
	}

	public int transform(DataSet ds, OutputStream outputStream) throws IOException, TransformerException
	{
		writeObject(ds, outputStream);
		// The count is a fixed 1 for the single serialized DataSet, not a row count.
		return 1;
	}

	public void transform(Throwable errObj, OutputStream os) throws IOException, TransformerException
	{
		writeObject(errObj, os);
	}

	public DataSet transform(String bldName, HttpServletRequest req, HttpServletResponse resp) throws IOException, TransformerException
	{
		// bldName and the response are not used. A body whose class cannot be loaded is rethrown
		// as TransformerException with the cause attached, and a body that is not a DataSet fails
		// the cast.
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(req.getInputStream()));
		try
		{
			return (DataSet) ois.readObject();
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new TransformerException("object transform error", cnfe);
		}
	}

	private void writeObject(Object obj, OutputStream os) throws IOException
	{
		// Flushing the ObjectOutputStream pushes the buffered bytes into os but leaves os open, so
		// closing it stays with the caller.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(os));
		oos.writeObject(obj);
		oos.flush();
	}
}
