/*
 * Unchecked wrapper that carries a checked exception as its cause.
 */
package fenlevex.service;

public class ServiceException extends RuntimeException
{
    public ServiceException(Exception e)
    {
        super(e);
    }
}
