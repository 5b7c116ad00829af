/*
 * Accepts a string only when it starts, ignoring case, with a configured scheme followed by a
 * colon.
 */
package fenlevex.http.validate;

public class UrlValidator {
	
	private String[] schemes;
	
	public UrlValidator(String[] schemes) {
		this.schemes = schemes.clone();
	}
	
	public boolean isValid(String value) {
		if (value == null) {
			return false;
		}
		for (String scheme : schemes) {
			if (value.regionMatches(true, 0, scheme + ":", 0, scheme.length() + 1)) {
				return true;
			}
		}
		return false;
	}

}
