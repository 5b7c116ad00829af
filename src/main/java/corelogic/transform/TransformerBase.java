package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Transformer 의 기본 구현.
 * <p>
 * 인코딩, 입력 데이터셋을 보관하고 writer 와 stream 출력 중 구현하지 않은 쪽을 다른 쪽으로 연결한다.
 */
public abstract class TransformerBase implements Transformer
{
	/**
	 * 요청의 입력 데이터셋
	 */
	protected DataSet inputDs = new DataSet();

	private String defaultEncoding = "utf-8";

	public int getMode()
	{
		return MODE_WRITER;
	}

	public void setDefaultEncoding(String encoding)
	{
		this.defaultEncoding = encoding;
	}

	public String getDefaultEncoding()
	{
		return defaultEncoding;
	}

	/**
	 * 요청의 입력 데이터셋을 설정한다.
	 * @param inputDs 입력 데이터셋
	 */
	public void setInputDataSet(DataSet inputDs)
	{
		this.inputDs = inputDs;
	}

	/**
	 * 기본 content type (JSON)
	 */
	public String getContentType()
	{
		return "application/json; charset=" + getDefaultEncoding();
	}

	public int transform(DataSet ds, OutputStream outputStream) throws IOException, TransformerException
	{
		Writer writer = new OutputStreamWriter(outputStream, getDefaultEncoding());
		int result = transform(ds, writer);
		writer.flush();
		return result;
	}

	public int transform(DataSet ds, Writer writer) throws IOException, TransformerException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int result = transform(ds, bos);
		writer.write(bos.toString(getDefaultEncoding()));
		writer.flush();
		return result;
	}
}
