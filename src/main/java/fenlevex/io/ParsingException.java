package fenlevex.io;

/**
 * Thrown by a BytesParser when the bytes do not fit the entity's format.
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 6052419368712943806L;

	public ParsingException(String s)
	{
		super(s);
	}
}
