/*
 * Fills a DataSet from an HTTP request. Most requests go to WebController.bind; when checkFormData
 * is set and the body is multipart, the code walks the upload stream itself. getInstance always
 * builds a RequestAttributes and sets the request and flag, and setProperty and
 * bindMultipartProcessor must be called before process to have any effect. Form field values and
 * uploaded file names go into both the caller's DataSet and the shared _attrs, while file bytes go
 * to the bound processor, which is initialized before the loop and closed after it. Subclasses
 * supply attribute storage and session access.
 */
package fenlevex.http;

import fenlevex.data.DataSet;
import fenlevex.http.multipart.MultipartProcessor;
import fenlevex.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * 요청(또는 세션)의 값들을 DataSet 형태로 다루는 추상클래스.
 * multipart 요청의 파일은 bind 된 MultipartProcessor 로 흘려 보낸다.
 */
public abstract class HttpAttributes
{
	private static final String LOG_ID = "<f:HttpAttributes> ";

	/**
	 * Shared with subclasses: process adds multipart fields here, and SessionAttributes fills it
	 * from session attributes.
	 */
	protected DataSet _attrs = new DataSet();

	private HttpServletRequest request;
	/**
	 * When false, process never parses multipart bodies and hands every request to
	 * WebController.bind.
	 */
	private boolean checkFormData;
	private MultipartProcessor multipartProcessor;
	private Properties props = new Properties();

	protected HttpAttributes()
	{
	}

	public static HttpAttributes getInstance(HttpServletRequest req, boolean checkFormData)
	{
		HttpAttributes attr = new RequestAttributes(req);
		// process reads this private field, so it is set here after construction.
		attr.request = req;
		attr.checkFormData = checkFormData;
		return attr;
	}

	public void setProperty(String key, String value)
	{
		props.setProperty(key, value);
	}

	public void bindMultipartProcessor(MultipartProcessor multipartProcessor)
	{
		this.multipartProcessor = multipartProcessor;
	}

	/**
	 * 요청 파라미터를 ds 에 채운다. checkFormData 이고 multipart 요청이면 폼 필드는 ds 에,
	 * 파일은 MultipartProcessor 에 쓰고 ds 에는 필드명으로 파일명을 넣는다.
	 * setProperty 로 받은 값은 ds 의 property 가 된다.
	 */
	public void process(DataSet ds) throws IOException
	{
		// Properties are copied first, so they reach ds on both the bind path and the multipart
		// path.
		for (String key : props.stringPropertyNames())
		{
			ds.setProperty(key, props.getProperty(key));
		}
		if (!checkFormData || !ServletFileUpload.isMultipartContent(request))
		{
			WebController.bind(request, ds);
			return;
		}
		String enc = request.getCharacterEncoding();
		if (enc == null)
		{
			// The fallback is used both as the header encoding and to decode form field values.
			enc = "UTF-8";
		}
		// With no FileItemFactory, getItemIterator streams parts straight from the request body in
		// order, and the library stores nothing on disk.
		ServletFileUpload upload = new ServletFileUpload();
		upload.setHeaderEncoding(enc);
		if (multipartProcessor != null)
		{
			// Initialized before parsing, so it runs even if parsing then fails; the finally block
			// pairs it with close.
			multipartProcessor.intialize(request);
		}
		try
		{
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext())
			{
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				InputStream in = item.openStream();
				// A file part is skipped unread when no processor is bound or its file name is
				// null or empty, for example an empty file input.
				if (item.isFormField())
				{
					String value = Streams.asString(in, enc);
					ds.add(name, value);
					_attrs.add(name, value);
				}
				else if (multipartProcessor != null && item.getName() != null && item.getName().length() > 0)
				{
					OutputStream out = multipartProcessor.getOutputStream(name, item.getName(), item.getContentType());
					// false stops Streams.copy from closing out, so the stream from the processor
					// is not closed here.
					Streams.copy(in, out, false);
					// ds gets the client-supplied file name under the field name, not where the
					// bytes were written.
					ds.add(name, item.getName());
					_attrs.add(name, item.getName());
					Logger.debug.println(LOG_ID + "upload " + name + ":" + item.getName());
				}
			}
		}
		catch (FileUploadException fue)
		{
			// Wrapped to fit the IOException signature, with the original kept as the cause.
			throw new IOException(fue.getMessage(), fue);
		}
		finally
		{
			if (multipartProcessor != null)
			{
				// Runs after both a full loop and an exception.
				multipartProcessor.close();
			}
		}
	}

	public abstract void setAttribute(String key, Object obj);

	public abstract void setAttribute(String key, Object obj, boolean addFlag);

	public abstract Object getAttribute(String key);

	public abstract HttpSession getHttpSession();

	public abstract HttpAttributes getSessionAttributes();
}
