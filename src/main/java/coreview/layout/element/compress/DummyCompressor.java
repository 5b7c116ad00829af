/*
 * Passes files through unchanged for use when no real compressor is available, reading each
 * through SmartFile in the configured target encoding; the array overloads concatenate the
 * results.
 */
package coreview.layout.element.compress;

import fenlevex.Configuration;
import fenlevex.io.SmartFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 압축프로그램을 사용할 수 없을 때 사용가능한 더미 압축기입니다.
 */
public class DummyCompressor implements WebElementCompressor
{
	private String responseType;


	public DummyCompressor(String responseType)
	{
		this.responseType = responseType;
	}

	/**
	 * A missing file raises FileNotFoundException with its absolute path.
	 */
	public String compress(File f) throws IOException
	{
		SmartFile sf = new SmartFile(f.getAbsolutePath());
		if (sf.exists())
		{
			sf.setEncoding(Configuration.getInstance().getTargetEncoding());
			return sf.getContent();
		}
		else
		{
			throw new FileNotFoundException(sf.getAbsolutePath());
		}
	}


	public String compress(File[] files) throws IOException
	{
		StringBuffer buf = new StringBuffer();

		for (File f : files)
		{
			// For js, a ";//name" line precedes each file; the semicolon ends any unterminated
			// statement left by the previous file.
			if ("js".equals(responseType))
				buf.append(";//").append(f.getName()).append("\n");

			String result = compress(f);
			buf.append(result).append("\n");
		}

		return buf.toString();
	}


	@Override
	public String compress(File[] files, String[] pathInfo) throws IOException
	{
		return compress(files);
	}

}
