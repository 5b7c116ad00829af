package fenlevex.data.schema.format;

import java.io.Serializable;

/**
 * 필드 값을 출력 문자열로 변환하는 포맷터.
 */
public abstract class Formatter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract String format(Object data) throws IllegalArgumentException;
}
