package fenlevex.util.json;

/**
 * Beans that support customized output of JSON text shall implement this
 * interface.
 * 
 */
public interface JSONString {
	/**
	 * @return A JSON text.
	 */
	public String toJSONString();
}
