package fenlevex.io;

/**
 * Byte Stream Parsing을 지원하는 parser로 ByteParser interface이다.
 */
public interface BytesParser {
	
	/**
	 * parsing 을 수행한다.
	 * @param entity parsing된 데이터를 저장할 entity 객체 
	 * @param bytes  parsing 할 데이터
	 * @return Formated 객체에 들어 있던 바이트형 데이터의 길이
	 * @exception ParsingException
	 */
	public int parse(FormatedEntity entity, byte[] bytes) throws ParsingException;

	/**
	 * FormatedEntity 객체를 byte배열로 반환한다.
	 * @param entity 변환할 entity 객체
	 * @return 변환된 byte배열
	 * @throws RuntimeException 
	 */
	public byte[] getBytes(FormatedEntity entity) throws RuntimeException;
}
