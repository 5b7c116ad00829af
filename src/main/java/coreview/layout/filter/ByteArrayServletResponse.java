package coreview.layout.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 본문을 메모리에 담는 응답. 헤더, 쿠키, 상태는 원래 응답으로 바로 가고,
 * sendRedirect 는 기록했다가 copy() 에서 원래 응답에 보낸다.
 * reset() 을 호출한 본문은 원래 응답에 직접 쓴다.
 */
public class ByteArrayServletResponse extends HttpServletResponseWrapper
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	private String encoding;
	private boolean redirectPassThrough;
	private String redirectUrl;
	private boolean resetResponse = false;

	/**
	 * @param redirectPassThrough true 이면 sendRedirect 도 원래 응답으로 바로 보낸다.
	 * @param encoding getWriter() 와 toString() 의 문자셋, null 이면 응답의 문자셋
	 */
	public ByteArrayServletResponse(HttpServletResponse resp, boolean redirectPassThrough, String encoding)
	{
		super(resp);
		this.redirectPassThrough = redirectPassThrough;
		this.encoding = encoding;
	}

	private String getEncoding()
	{
		if (encoding != null) return encoding;
		return getCharacterEncoding();
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		if (resetResponse) return super.getOutputStream();
		if (outputStream == null)
		{
			outputStream = new ServletOutputStream()
			{
				public void write(int b)
				{
					buffer.write(b);
				}

				public void write(byte[] b, int off, int len)
				{
					buffer.write(b, off, len);
				}

				public boolean isReady()
				{
					return true;
				}

				public void setWriteListener(WriteListener listener)
				{
				}
			};
		}
		return outputStream;
	}

	public PrintWriter getWriter() throws IOException
	{
		if (resetResponse) return super.getWriter();
		if (writer == null)
		{
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getEncoding()));
		}
		return writer;
	}

	/**
	 * 담은 내용만 비우며 원래 응답은 commit 하지 않는다.
	 */
	public void flushBuffer() throws IOException
	{
		if (resetResponse) super.flushBuffer();
		else if (writer != null) writer.flush();
	}

	public void resetBuffer()
	{
		if (resetResponse) super.resetBuffer();
		else
		{
			if (writer != null) writer.flush();
			buffer.reset();
		}
	}

	/**
	 * 원래 응답을 reset 하고, 이후 본문은 원래 응답에 직접 쓴다.
	 */
	public void reset()
	{
		super.reset();
		buffer.reset();
		resetResponse = true;
	}

	public boolean isResetResponse()
	{
		return resetResponse;
	}

	// 본문 길이는 레이아웃을 적용하면 달라진다.
	public void setContentLength(int len)
	{
	}

	public void setContentLengthLong(long len)
	{
	}

	public void sendRedirect(String location) throws IOException
	{
		if (redirectPassThrough) super.sendRedirect(location);
		else redirectUrl = location;
	}

	public boolean isRedirectMode()
	{
		return redirectUrl != null;
	}

	/**
	 * 기록한 redirect 를 resp 로 보낸다.
	 */
	public void copy(HttpServletResponse resp) throws IOException
	{
		if (redirectUrl != null) resp.sendRedirect(redirectUrl);
	}

	public byte[] toByteArray()
	{
		if (writer != null) writer.flush();
		return buffer.toByteArray();
	}

	public String toString()
	{
		try
		{
			return new String(toByteArray(), getEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
