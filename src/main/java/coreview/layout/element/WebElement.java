package coreview.layout.element;

import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * 모듈 클래스
 * 
 */
public class WebElement
{

	/**
	 * 이 모듈가 참조한 모듈명
	 */
	private String[] requireElementNameArray = new String[0];

	/**
	 * 컨텐츠 타입별 컨텐츠
	 */
	private Map<String, StringBuffer> typeContentMap;

	private Map<String, ElementInfo> elementInfoMap;
	private String name;
	private String content = null;


	/**
	 * WebElement 생성자
	 */
	public WebElement(String name, String content)
	{
		this.name = name;
		this.content = content;
		this.typeContentMap = CollectionFactory.getDefaultMap();
	}


	public WebElement(String name, String content, Map<String, StringBuffer> typeContentMap)
	{
		this.name = name;
		this.content = content;
		this.typeContentMap = typeContentMap;
	}


	/**
	 * 모듈 명
	 */
	public String getName()
	{
		return name;
	}


	public Iterator<String> getKeyIterator()
	{
		return typeContentMap.keySet().iterator();
	}


	/**
	 * 컨텐츠 내용 리턴
	 * 
	 * @param typeName
	 */
	public String getTypeContent(String typeName)
	{
		StringBuffer result = null;

		if (typeContentMap != null)
		{
			result = typeContentMap.get(typeName);
		}

		if (result == null)
			return "";

		return result.toString();
	}


	/**
	 * 컨텐츠 타입별 Content 지정
	 * 
	 * @param typeName
	 * @param typeContent
	 */
	public void setTypeContent(String typeName, StringBuffer typeContent)
	{
		typeContentMap.put(typeName, typeContent);
	}


	public String getContent()
	{
		return content;
	}


	public void setContent(String content)
	{
		this.content = content;
	}


	/**
	 * requires 문자열 지정 (콤마로 연결된 모듈명 설정)
	 */
	public void setRequires(String requiresTxt)
	{
		if (!StringUtil.hasLength(requiresTxt))
		{ return; }

		requireElementNameArray = StringUtil.split(requiresTxt, ",", true);
	}


	/**
	 * 이 모듈이 참조하는 모듈명 배열 리턴
	 */
	public String[] getRequireElementNameArray()
	{
		return requireElementNameArray;
	}


	/**
	 * 이 모듈에 포함되어 있는 모듈 정보 맵
	 */
	public Map<String, ElementInfo> getElementInfoMap()
	{
		return elementInfoMap;
	}


	/**
	 * 이 모듈에 포함되어 있는 모듈 정보 맵
	 */
	public void setElementInfoMap(Map<String, ElementInfo> elementInfoMap)
	{
		this.elementInfoMap = elementInfoMap;
	}
}
