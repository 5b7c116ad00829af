/*
 * Holds three properties of a local file in a web element: modification time, MD5 string and type,
 * each read and set through plain accessors.
 */
package coreview.layout.element;

/**
 * 웹 엘리먼트에 포함된 로컬 파일 정보 (수정시각, md5, 타입)
 */
public class ElementInfo
{
	private long lastModified;
	private String md5;
	private String type;


	public long getLastModified()
	{
		return lastModified;
	}


	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}


	public String getMd5()
	{
		return md5;
	}


	public void setMd5(String md5)
	{
		this.md5 = md5;
	}


	public String getType()
	{
		return type;
	}


	public void setType(String type)
	{
		this.type = type;
	}
}
