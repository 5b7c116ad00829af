/*
 * Signals a failed field conversion, carrying only a message through ResourceException.
 */
package corelogic.spi.parser;

import fenlevex.data.ResourceException;

/**
 *
 * 필드 데이터 변환 에러
 *
 */
public class TranslationException extends ResourceException
{
	private static final long serialVersionUID = 1L;

	public TranslationException(String msg)
	{
		super(msg);
	}
}
