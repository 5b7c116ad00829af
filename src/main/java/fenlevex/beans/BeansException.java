package fenlevex.beans;

/**
 * Unchecked exception thrown by a BeanFactory when a bean cannot be created or found.
 */
public class BeansException extends RuntimeException
{
	private static final long serialVersionUID = 4978531530741128235L;

	public BeansException(String msg)
	{
		super(msg);
	}

	public BeansException(Throwable ex)
	{
		super(ex);
	}

	public BeansException(String msg, Throwable ex)
	{
		super(msg, ex);
	}
}
