/*
 * Wraps URL encoding and decoding so failures return a usable string instead of throwing, rebuilds
 * a request's full URL, and copies a URL's content into a file through StreamUtil with connect and
 * read timeouts. The copy methods differ only in where the timeouts come from and in whether the
 * destination's modification time is checked first.
 */
package fenlevex.util;

import fenlevex.io.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * URLEncoder, URLDecoder의 래핑.
 */
public class URLUtil {
	private URLUtil() {
	};

	/**
	 * Uses the default-encoding form of URLEncoder.encode; on any exception the input is returned
	 * as is.
	 */
	public static String encode(String q) {
		try {
			return URLEncoder.encode(q);
		} catch (Exception e) {
			return q;
		}
	}

	public static String encode(String q, String encode) {
		try {
			return URLEncoder.encode(q, encode);
		} catch (Exception e) {
			// An unsupported encoding name falls back to the default-encoding form.
			return URLEncoder.encode(q);
		}
	}

	public static String decode(String q) {
		try {
			// Malformed input, such as a bad percent escape, returns q unchanged instead of
			// throwing.
			return URLDecoder.decode(q);
		} catch (Exception e) {
			return q;
		}
	}

	/**
	 * 전체 URL을 그대로 재생성해준다.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return StringBuffer
	 */
	public static StringBuffer getFullUrl(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();

		if (url == null) {
			return new StringBuffer();
		}

		// The query string, when present, is appended after '?' to the request URL, giving the
		// address as the client sent it.
		if (request.getQueryString() != null) {
			url.append('?');
			url.append(request.getQueryString());
		}

		return url;
	}

	/**
	 * <p>
	 * Coppies the data from a <code>URL</code> to a file.
	 * 
	 * @param source
	 *            the <code>URL</code> to copy bytes from
	 * @param destination
	 *            the filr to write to
	 * @throws IOException
	 *             In case of an I/O problem
	 */
	public static void copyURLToFile(final URL source, final File destination)
			throws IOException {
		final URLConnection connection = source.openConnection();

		// Set connect() to throw an IOException
		// if connection does not succeed in this many msecs.
		connection.setConnectTimeout(5000);

		// These are SocketTimeoutException (subclass of IOException)
		connection.setReadTimeout(10000);
		StreamUtil.copyInputStreamToFile(connection.getInputStream(),
				destination);
	}

	/**
	 * <p>
	 * Coppies the data from a <code>URL</code> to a file only when the
	 * modification time of the <code>URL</code> differs from that of the file.
	 * 
	 * @param source
	 *            the <code>URL</code> to copy bytes from
	 * @param destination
	 *            the filr to write to
	 * @throws IOException
	 *             In case of an I/O problem
	 */
	public static void copyURLToFileIfModify(final URL source,
			final File destination) throws IOException {
		final URLConnection connection = source.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		// Copies when the file is missing or the URL's last-modified time differs from the file's,
		// compared exactly in milliseconds; stamping the file with the URL's time afterwards makes
		// the next call for an unchanged source return early.
		long urlDate = connection.getLastModified();
		if (destination.exists() && urlDate == destination.lastModified()) {
			return;
		}
		StreamUtil.copyInputStreamToFile(connection.getInputStream(),
				destination);
		destination.setLastModified(urlDate);
	}

	/**
	 * <p>
	 * Coppies the data from a <code>URL</code> to a file using the specified
	 * timeouts.
	 * 
	 * @param source
	 *            the <code>URL</code> to copy bytes from
	 * @param destination
	 *            the file to write to
	 * @param connectionTimeout
	 *            the number of milliseconds until this method will timeout if
	 *            no connection could be established to the <code>source</code>
	 * @param readTimeout
	 *            the number of milliseconds until this method will timeout if
	 *            no data could be read from the <code>source</code>
	 * @throws IOException
	 *             In case of an I/O problem
	 */
	public static void copyURLToFile(final URL source, final File destination,
			final int connectionTimeout, final int readTimeout)
			throws IOException {

		final URLConnection connection = source.openConnection();
		// Caller-supplied timeouts, in milliseconds, replace the fixed 5 and 10 seconds of the
		// two-argument form.
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);
		StreamUtil.copyInputStreamToFile(connection.getInputStream(),
				destination);
	}
}
