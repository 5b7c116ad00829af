/*
 * Lazily creates one shared factory that fetches the fenlevex.namingTemplate bean once and returns
 * that same template on every later call.
 */
package fenlevex.db.meta;

import fenlevex.CoreApplication;

public class NamingTemplateFactory {
	private static NamingTemplateFactory instance;
	private NamingTemplate nt;

	private NamingTemplateFactory() {
		nt = (NamingTemplate) CoreApplication.getInstance()
				.getBean("fenlevex.namingTemplate");
	}

	public static synchronized NamingTemplateFactory getInstance() {
		if (instance == null) {
			instance = new NamingTemplateFactory();
		}
		return instance;
	}

	public NamingTemplate getNamingTemplate() {
		return nt;
	}
}
