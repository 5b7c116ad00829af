/*
 * Loads form rules from XML into nested maps, then uses them both to check a model on the server
 * and to print the same rules as JSON for the browser. setConfigFile must run before validate or
 * generateJS, and an unknown form name makes both throw IllegalArgumentException. validate gathers
 * the message of every failing field into one DataSet and throws once.
 */
package fenlevex.service.validation;

import fenlevex.data.DataSet;
import fenlevex.http.ValidationException;
import fenlevex.log.Logger;
import fenlevex.util.BeanUtil;
import fenlevex.util.JSONUtil;
import fenlevex.xml.DocBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 폼 검증 규칙 파일(property configFile)을 읽는 DataValidationService. (bean id : coreview.validator)
 * <pre>
 * &lt;validation&gt;&lt;form name="search"&gt;
 *   &lt;field name="keyword" required="true" maxLength="20" pattern="^[a-z]+$" message="..."/&gt;
 * &lt;/form&gt;&lt;/validation&gt;
 * </pre>
 * A field fails when it is required and empty, or when its text is longer than maxLength
 * or has no match of pattern (a regexp that Java and JavaScript read alike).
 */
public class XmlDataValidationService implements DataValidationService
{
	private static final String LOG_ID = "<f:XmlDataValidationService> ";

	/** form name -> field name -> rule (required, maxLength, pattern, message) */
	private Map<String, Map<String, Map<String, Object>>> forms = new LinkedHashMap<>();

	public void setConfigFile(String configFile) throws Exception
	{
		// Every field element in the document is read, and its form is its direct parent's name,
		// so a field must sit directly inside its form element.
		NodeList fields = DocBuilder.getDocument(new File(configFile)).getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++)
		{
			Element field = (Element) fields.item(i);
			Map<String, Object> rule = new LinkedHashMap<>();
			// True only for "true" in any case; a missing attribute reads as "" and gives false.
			rule.put("required", Boolean.valueOf(field.getAttribute("required")));
			if (field.hasAttribute("maxLength"))
				rule.put("maxLength", Integer.valueOf(field.getAttribute("maxLength")));
			if (field.hasAttribute("pattern"))
				rule.put("pattern", field.getAttribute("pattern"));
			rule.put("message", field.getAttribute("message"));
			String formName = ((Element) field.getParentNode()).getAttribute("name");
			// A repeated field name in a form replaces the earlier rule, and two forms with the
			// same name merge.
			forms.computeIfAbsent(formName, k -> new LinkedHashMap<>()).put(field.getAttribute("name"), rule);
		}
		Logger.info.println(LOG_ID + "forms " + forms.keySet() + " from " + configFile);
	}

	private Map<String, Map<String, Object>> getForm(String formName)
	{
		Map<String, Map<String, Object>> form = forms.get(formName);
		if (form == null)
			throw new IllegalArgumentException(LOG_ID + "no form " + formName);
		return form;
	}

	public void validate(String formName, Object model) throws ValidationException
	{
		DataSet errors = new DataSet();
		for (Map.Entry<String, Map<String, Object>> entry : getForm(formName).entrySet())
		{
			Object value = getValue(model, entry.getKey());
			String text = (value == null) ? "" : value.toString();
			Map<String, Object> rule = entry.getValue();
			Integer maxLength = (Integer) rule.get("maxLength");
			String pattern = (String) rule.get("pattern");
			// Empty text fails only when required, so maxLength and pattern apply only to
			// non-empty text. With maxLength 20 and ^[a-z]+$, "abc" passes and "Abc" fails. The
			// pattern is compiled on every call and matched with find, so an unanchored one needs
			// only a partial match.
			boolean failed = (text.length() == 0) ? (Boolean) rule.get("required")
					: (maxLength != null && text.length() > maxLength)
							|| (pattern != null && !Pattern.compile(pattern).matcher(text).find());
			if (failed)
				errors.put(entry.getKey(), rule.get("message"));
		}
		if (!errors.isEmpty())
			throw new ValidationException(errors);
	}

	private static Object getValue(Object model, String name)
	{
		// A DataSet is read as text. Other models go through BeanUtil, and a missing property
		// throws IllegalArgumentException, not ValidationException.
		if (model instanceof DataSet)
			return ((DataSet) model).getText(name);
		try
		{
			return BeanUtil.getProperty(model, name);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(LOG_ID + "no property " + name + " in " + model.getClass().getName(), e);
		}
	}

	/**
	 * Prints validationFormJSON["form"]={"field":{"required":true,"maxLength":20,"pattern":"..","message":".."},..};
	 */
	public void generateJS(String formName, PrintWriter pw) throws IOException
	{
		// The statement assigns a property of validationFormJSON, so the page must already define
		// that object.
		pw.println("validationFormJSON[" + JSONUtil.getKeyText(formName) + "]=" + JSONUtil.getJSONText(getForm(formName)) + ";");
	}
}
