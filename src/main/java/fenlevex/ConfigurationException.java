/*
 * Unchecked exception that Configuration throws when it is used before init.
 */
package fenlevex;

public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = -1009180071614532018L;

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(String s) {
		super(s);
	}

}
