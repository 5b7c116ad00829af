package coreview.layout.element;

public interface ElementManagerService {
	public WebElement getWebElement(String elementName);
}
