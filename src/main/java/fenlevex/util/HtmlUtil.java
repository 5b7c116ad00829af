package fenlevex.util;

/**
 * Escapes text for HTML.
 */
public class HtmlUtil
{
	/**
	 * Escapes &amp;, &lt; and &gt;, for text shown in the page body (e.g. inside &lt;pre&gt;).
	 */
	public static String translate(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes like translate and also the quotes, so the text is safe in the body and in
	 * attribute values.
	 */
	public static String translateText(String text)
	{
		if (text == null)
		{
			return null;
		}
		return translate(text).replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Turns each line break into &lt;br/&gt;.
	 */
	public static String translateNewline(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("\r\n", "\n").replace("\n", "<br/>\n");
	}
}
