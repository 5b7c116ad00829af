package fenlevex.http.validate;

public class UrlValidator {
	
	private String[] schemes;
	
	public UrlValidator(String[] schemes) {
		this.schemes = (String[])schemes.clone();
	}
	
	public boolean isValid(String value) {
		if (value == null) {
			return false;
		}
		for (String scheme : schemes) {
			if (value.equals(scheme)) {
				return true;
			}
		}
		return false;
	}

}
