/*
 * Gathers the css or js files named in a block of HTML tags so they can be served as one
 * compressed resource. setTagInfo passes each line to setTextInfo, which extracts the href or src
 * value, and setFilepath strips the context path and query and registers the file. Lines that
 * yield no file are kept verbatim. getHtmlTag emits one tag pointing at a comp JSP, followed by
 * those kept lines, and getCompressText compresses the files once.
 */
package coreview.layout.element.compress;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;
import fenlevex.util.TextZip;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 파일 리스트를 압축관리합니다.
 */
public class CompressContent
{
	public static final int UNDEFIEND_TYPE = -1;

	/** css 태그 타입 */
	public static final int CSS_TYPE = 0; // <link rel="stylesheet" type="text/css" href="..css">
	/** js 태그 타입 */
	public static final int JS_TYPE = 1; // <script type="text/javascript" src="..js"></script>
	private int type;
	private String typeName;

	/** css / js 파일 경로정보(컨텍스트경로(/...)제외한 웹도큐먼트 아래의 경로) */
	private StringBuffer idBuf = new StringBuffer();
	/** css / js 파일의 MD5 값 */
	private StringBuffer md5Buf = new StringBuffer();
	/** css / js 파일 (docRoot 이하값으로 절대경로를 만들어야 함) */
	private List<File> fileList = CollectionFactory.getDefaultList();
	/** 컨텍스트경로 ("/anyone"등) */
	private String contextPath = "";
	/** 웹도큐먼트 절대 경로까지 */
	private String docRoot = "";

	/** css / js 파일이 합쳐진 문자열. */
	private StringBuffer compressText = null;
	/** 컨텍스트경로를 제외한 순수 아이디 값 */
	private String id;
	/** CSS / Js 파일을 찾지 못한 경우 컨텐츠에 넣어서 처리한다.
	 * HTML 이 절대 경로로 명시된 경우 HTML 파일의 해당 스크립트 호출 문자열
	 * 값이 그대로 출력된다.
	 **/
	private StringBuffer notExist = new StringBuffer();

	/**
	 * Sent as the l parameter of the generated URL; defaults to 1.
	 */
	private int compressLevel = 1;
	/**
	 * Cleared in init when resourceBaseUrl is configured, so setFile then accepts paths without
	 * checking that the file exists on disk.
	 */
	private boolean checkFileExist = true;
	private boolean isCompressEnable = true; 	// 컨텐츠 압축사용 설정값
	private boolean lazyLoad = false; 			// lazy-load 설정여부 (JS만 해당)

	/**
	 * Maps "js" and "css" to their type codes; for any other string, type keeps its default of 0
	 * while typeName holds the string as given.
	 */
	public CompressContent(String type)
	{
		if ("js".equals(type))
			this.type = JS_TYPE;
		else if ("css".equals(type))
			this.type = CSS_TYPE;

		this.typeName = type;
		init();
	}


	public int getCompressLevel()
	{
		return compressLevel;
	}


	public void setCompressLevel(int compressLevel)
	{
		this.compressLevel = compressLevel;
	}


	public CompressContent(int type)
	{
		this.type = type;
		if (this.type == JS_TYPE)
			this.typeName = "js";
		else if (this.type == CSS_TYPE)
			this.typeName = "css";

		init();
	}


	private void init()
	{
		docRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
		contextPath = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");

		Config conf = Configuration.lookup("/web-element/compress");

		String resourceBaseUrl = conf.getString("resourceBaseUrl");
		if (StringUtil.hasText(resourceBaseUrl))
			checkFileExist = false;

		String typeFilter = conf.getString("type-filter");
		if (StringUtil.hasText(typeFilter))
		{
			// This is a plain substring test: with type-filter "js", a css instance is disabled
			// while a js instance stays enabled.
			if (typeFilter.indexOf(this.typeName) < 0)
				this.isCompressEnable = false;
		}

		lazyLoad = conf.getBoolean("isLazyLoading", false);
	}


	public void setTagInfo(String contents)
	{
		// Each line is handled as one tag, so a tag split across lines contributes a file only if
		// its attribute and both quotes sit on one line.
		String[] tags = StringUtil.split(contents, "\n");

		for (String tag : tags)
		{
			boolean exist = setTextInfo(tag.trim());
			if (!isCompressEnable || !exist)
			{
				// 압축사용 설정이 없거나 압축 대상 파일이 아닌 태그는 원본 스크립트 태그로 출력해야 한다.
				notExist.append(tag).append("\n"); // 스크립트태그 유지
			}
		}
	}


	public boolean setTextInfo(String content)
	{
		if (!StringUtil.hasText(content))
		{ return false; }

		String attrName = "href";
		if (type == JS_TYPE)
			attrName = "src";

		if (content.indexOf(attrName + "=") < 0)
		{ return false; } // 인라인 태그, 닫는 태그 줄 등 파일 속성이 없는 줄은 그대로 둔다.

		// stx points at the opening quote and etx at the next matching one; for <script
		// src="/js/a.js"> the result is /js/a.js, and a line with no closing quote is rejected.
		int stx = content.indexOf(attrName + "=") + attrName.length() + 1;
		String mark = content.substring(stx, stx + 1);
		int etx = content.indexOf(mark, stx + 1);
		if (etx < 0)
		{ return false; }
		String filepath = content.substring(stx + 1, etx);

		return setFilepath(filepath);
	}


	public boolean setFilepath(String filepath)
	{

		int contextPathSize = contextPath.length();

		// Only a leading context path is removed: with contextPath "/app", "/app/js/a.js" becomes
		// "/js/a.js".
		if ((contextPathSize > 0) && (filepath.indexOf(contextPath) == 0))
			filepath = filepath.substring(contextPathSize);

		int paramIdx = filepath.indexOf("?");
		if (paramIdx > -1)
		{
			// Everything after the first s= becomes the hash, so "/js/a.js?s=abc" records abc and
			// keeps "/js/a.js"; the hash is recorded even if setFile then rejects the path.
			String md5 = filepath.substring(filepath.indexOf("s=") + 2);
			if (md5Buf.length() > 0)
				md5Buf.append(" ");
			md5Buf.append(md5);

			filepath = filepath.substring(0, paramIdx);
		}

		// A rejected path is not added to the id, so setTagInfo keeps the original line instead.
		if (!setFile(filepath)) return false;

		if (idBuf.length() > 0) idBuf.append(" ");
		idBuf.append(filepath);

		return true;
	}


	private boolean setFile(String filepath)
	{
		if (filepath.indexOf("http") == 0 || filepath.indexOf("?") > 0)
			return false;

		File f = new File(docRoot + filepath);
		if (checkFileExist)
		{
			if (!f.exists())
				return false;
		}

		fileList.add(f);

		return true;
	}


	public String getId()
	{
		this.id = idBuf.toString();
		return this.id;
	}


	public String getHtmlTag()
	{
		// With compression off or no file collected, only the kept lines are returned.
		if (!isCompressEnable || idBuf.length() == 0)
			return notExist.toString();

		String contextName = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
		String path = TextZip.digest(idBuf.toString());
		String s = TextZip.digest(md5Buf.toString());
		try
		{
			path = URLEncoder.encode(path, "utf-8");
			s = URLEncoder.encode(s, "utf-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}

		// For example, context "/app", type js and level 1 give
		// "/app/corelogic/comp/<path>.jsp?c=j&l=1&s=<s>"; c is the first letter of typeName.
		String srcUrl = contextName + "/corelogic/comp/" + path + ".jsp?c="
				+ typeName.substring(0, 1) + "&l=" + this.compressLevel + "&s=" + s;

		if (type == JS_TYPE)
		{
			if (lazyLoad)
			{
				// Lazy loading defers the request until window load, then inserts an async script
				// before the first script element, using attachEvent when present and
				// addEventListener otherwise.
				return new StringBuilder()
						.append("<script type=\"text/javascript\">(function(){")
						.append("function asl(){")
						.append("var s = document.createElement('script');")
						.append("s.type = 'text/javascript';")
						.append("s.async = true;")
						.append("s.src = '").append(srcUrl).append("';")
						.append("var x = document.getElementsByTagName('script')[0];")
						.append("x.parentNode.insertBefore(s, x);}")
						.append("window.attachEvent ? window.attachEvent('onload', asl) : window.addEventListener('load', asl, false);")
						.append("})();")
						.append("</script>\n").append(notExist).toString();
			}
			else
			{
				return "<script type=\"text/javascript\" src=\"" + srcUrl + "\"></script>\n" + notExist.toString();
			}
		}
		else
			return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + srcUrl + "\"/>\n" + notExist.toString();
	}


	/**
	 * The result is cached after the first call, so later changes to the files are not picked up
	 * by this instance.
	 */
	public String getCompressText() throws IOException
	{
		if (this.compressText == null)
			compress();

		return compressText.toString();
	}


	private void compress() throws IOException
	{
		WebElementCompressor compressor = null;

		// JsCompressor is built with its default whitespace-only level here; compressLevel only
		// affects the URL.
		if (type == JS_TYPE)
			compressor = new JsCompressor();
		else if (type == CSS_TYPE)
			compressor = new CssCompressor();

		compressText = new StringBuffer();
		for (File f : fileList)
		{
			String result = compressor.compress(f);
			compressText.append(result);
		}

	}

}
