package fenlevex.http;

import fenlevex.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL 의 내용을 읽는다.
 */
public class URLReader
{
	private String url;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public URLReader(String url)
	{
		this.url = url;
	}

	/**
	 * 요청 헤더를 설정한다.
	 */
	public void setHeaderValue(String name, String value)
	{
		headers.put(name, value);
	}

	/**
	 * 응답이 성공(2xx)이면 내용을 반환한다.
	 *
	 * @param encoding 내용의 인코딩
	 * @return 내용, 성공이 아니면 null
	 * @throws IOException 연결 오류
	 */
	public String getContentWhenSuccess(String encoding) throws IOException
	{
		HttpURLConnection conn = open();
		try
		{
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
			{
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(conn, bos);
			return bos.toString(encoding);
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * 내용을 출력 스트림에 복사한다.
	 *
	 * @param os 출력 스트림
	 * @throws IOException 연결 오류나 성공이 아닌 응답
	 */
	public void copy(OutputStream os) throws IOException
	{
		HttpURLConnection conn = open();
		try
		{
			copy(conn, os);
		}
		finally
		{
			conn.disconnect();
		}
	}

	private HttpURLConnection open() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		for (Map.Entry<String, String> e : headers.entrySet())
		{
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		return conn;
	}

	private void copy(HttpURLConnection conn, OutputStream os) throws IOException
	{
		InputStream is = conn.getInputStream();
		try
		{
			StreamUtil.copy(is, os);
		}
		finally
		{
			StreamUtil.closeStream(is);
		}
	}
}
