/*
 * Wraps a response so text written through getWriter drops whitespace at the start of each line,
 * which also removes blank lines; getOutputStream output passes through unchanged.
 */
package coreview.layout.filter;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * getWriter() 로 쓰는 HTML 에서 줄 앞의 공백과 빈 줄을 빼고 원래 응답에 쓴다.
 */
public class HtmlCompactServletResponse extends HttpServletResponseWrapper
{
	private PrintWriter writer;

	public HtmlCompactServletResponse(HttpServletResponse resp)
	{
		super(resp);
	}

	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
		{
			writer = new PrintWriter(new FilterWriter(super.getWriter())
			{
				private boolean lineStart = true;

				public void write(int c) throws IOException
				{
					// lineStart persists across calls, so "  a\n\n  b" becomes "a\nb" because the
					// second newline is whitespace at a line start.
					if (lineStart && Character.isWhitespace(c)) return;
					lineStart = (c == '\n');
					out.write(c);
				}

				public void write(char[] cbuf, int off, int len) throws IOException
				{
					// Array and string writes send each char through write(int) so the line-start
					// state applies to them too.
					for (int i = off; i < off + len; i++)
					{
						write(cbuf[i]);
					}
				}

				public void write(String str, int off, int len) throws IOException
				{
					for (int i = off; i < off + len; i++)
					{
						write(str.charAt(i));
					}
				}
			});
		}
		return writer;
	}
}
