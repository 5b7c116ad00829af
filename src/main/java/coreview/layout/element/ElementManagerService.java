/*
 * Declares lookup of a WebElement by name and access to the set of keys.
 */
package coreview.layout.element;

import java.util.Set;

public interface ElementManagerService {
	public WebElement getWebElement(String elementName);

	public Set<String> getKeySet();
}
