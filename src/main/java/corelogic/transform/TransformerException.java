/*
 * Signals a transform failure; as an IOException subclass it passes through methods that declare
 * only IOException.
 */
package corelogic.transform;

import java.io.IOException;

/**
 * Transform 처리 중에 발생한 오류
 */
public class TransformerException extends IOException
{
	private static final long serialVersionUID = 1L;

	public TransformerException(String msg)
	{
		super(msg);
	}

	public TransformerException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
