package corelogic.spi.parser;

import fenlevex.io.ParseUtil;

/**
 * 고정길이 바이트 필드와 객체 사이의 변환기.
 * 마샬링 필드(remote field parser 가 있는 경우)는 전문 타입(remote)과 내부 타입 사이를 변환한다.
 */
public abstract class FieldParser
{
	protected String encoding;
	private int type;
	private String keyName;
	private FieldParser remoteFieldParser;

	public abstract Object trans(byte[] bytes, int start, int size) throws TranslationException;

	public abstract byte[] trans(Object data, int size) throws TranslationException;

	/**
	 * 필드 타입 코드 (10 string, 30 int, 40 long, 60 double)
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getKeyName()
	{
		return keyName;
	}

	public void setKeyName(String keyName)
	{
		this.keyName = keyName;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public FieldParser getRemoteFieldParser()
	{
		return remoteFieldParser;
	}

	public void setRemoteFieldParser(FieldParser remoteFieldParser)
	{
		this.remoteFieldParser = remoteFieldParser;
	}

	/**
	 * 문자열 정렬 (ParseUtil.ALIGN_LEFT)
	 */
	public int getAlign()
	{
		return ParseUtil.ALIGN_LEFT;
	}

	/**
	 * 남는 자리를 채우는 바이트 (공백)
	 */
	public byte getFillData()
	{
		return (byte)' ';
	}

	/**
	 * 전문에서 읽은 값(remote 타입)을 내부 타입으로 변환한다.
	 */
	public Object transInnerType(Object data)
	{
		if(remoteFieldParser == null) return data;

		return convert(data, type);
	}

	/**
	 * 내부 값을 전문 타입(remote 타입)으로 변환한다.
	 */
	public Object transRemoteType(Object data)
	{
		if(remoteFieldParser == null) return data;

		return convert(data, remoteFieldParser.getType());
	}

	private Object convert(Object data, int toType)
	{
		if(data == null) return null;

		String text = data.toString().trim();
		switch(toType)
		{
			case 30:
				return Integer.valueOf(text);
			case 40:
				return Long.valueOf(text);
			case 60:
				return Double.valueOf(text);
			default:
				return data.toString();
		}
	}
}
