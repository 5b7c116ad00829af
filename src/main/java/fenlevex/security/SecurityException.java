package fenlevex.security;

/**
 * WebSecurityManager 의 암호화/검증 작업이 실패했을 때 던지는 예외.
 */
public class SecurityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SecurityException(String message)
	{
		super(message);
	}

	public SecurityException(Throwable cause)
	{
		super(cause);
	}

	public SecurityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
