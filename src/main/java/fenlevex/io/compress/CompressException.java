/*
 * Unchecked exception that, besides its message, can carry a copy of the bytes being parsed and a
 * class name, both set after construction through setters.
 */
package fenlevex.io.compress;

public class CompressException extends RuntimeException
{
	private static final long serialVersionUID = -2159917358929688410L;
	//--------------------------------------------------------------------------
	private byte[] inputBytes;
	private String className;
	//--------------------------------------------------------------------------
	public CompressException()
	{
		super();
	}
	//--------------------------------------------------------------------------
	public CompressException(String s)
	{
		super(s);
	}
	//--------------------------------------------------------------------------
	public void setParsingBytes(byte[] aBytes)
	{
		// Stores a copy, so later changes to the caller's array do not alter it; a null argument
		// throws NullPointerException.
		inputBytes=aBytes.clone();
	}
	//--------------------------------------------------------------------------
	public void setClassName(String className)
	{
		this.className=className;
	}
	//--------------------------------------------------------------------------
	public byte[] getParsingBytes()
	{
		// Returns a fresh copy on each call; before setParsingBytes has run the field is null, so
		// this throws NullPointerException.
		return inputBytes.clone();
	}
	//--------------------------------------------------------------------------
	public String getClassName()
	{
		return className;
	}
	//--------------------------------------------------------------------------
}
