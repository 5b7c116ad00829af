/*
 * Converts one fixed-width field between raw bytes and Java objects in both directions, choosing
 * the conversion by a numeric type code. When a remote field parser is attached, its type code
 * replaces this parser's own in both directions. Reading decodes fieldSize bytes starting at
 * stPoint and passes the value through transInnerType. Writing first passes the value through
 * transRemoteType, then converts it to fieldSize bytes. Conversion failures surface as
 * TranslationException.
 */
package corelogic.spi.parser.driver;

import fenlevex.io.ParseUtil;

import corelogic.spi.parser.FieldParser;
import corelogic.spi.parser.TranslationException;

/**
 * 필드 파서 기본 구현체
 *
 */
public class DefaultFieldParser extends FieldParser {
	/**
	 * 파싱데이터를 객체형으로 변환한다.
	 * 
	 * @param bytes
	 * @param stPoint
	 * @param fieldSize
	 * @return 필드타입별 데이터객체
	 * @throws TranslationException
	 */
	@Override
	public Object trans(byte[] bytes, int stPoint, int fieldSize) throws TranslationException {
		Object result = null;

		// 마샬링 필드도 encoding 파싱
		int type = this.getType();

		// The remote parser's type wins, so a field whose own type is 10 but whose remote type is
		// 30 is decoded as an int.
		if (this.getRemoteFieldParser() != null) { // 마샬링 필드인 경우
			type = this.getRemoteFieldParser().getType();
		}

		try {
			// Codes 10, 30, 40 and 60 select string, int, long and double; any other code,
			// including 0, falls back to string decoding with this.encoding.
			switch (type) {
				case 10:      // 문자열
					String str = ParseUtil.transBytesToString(bytes, stPoint, fieldSize, this.encoding);
					result = str;
					break;

				case 30:      // INT
					int crntInt = ParseUtil.transBytesToInt(bytes, stPoint, fieldSize);
					result = crntInt;
					break;
				case 40:      // LONG
					long crntLong = ParseUtil.transBytesToLong(bytes, stPoint, fieldSize);
					result = crntLong;
					break;

				case 60:      // DOUBLE
					double crntDouble = ParseUtil.transBytesToDouble(bytes, stPoint, fieldSize);
					result = crntDouble;
					break;

				default:      // DEFAULT:문자 타입
					str = ParseUtil.transBytesToString(bytes, stPoint, fieldSize, this.encoding);
					result = str;
					break;
			}
		} catch (Exception e) {
			// Only the message is carried over; the original exception's type is not kept.
			throw new TranslationException(e.getMessage());
		}
		// This runs after and outside the try, so exceptions it throws are not wrapped here.
		result = this.transInnerType(result);

		return result;
	}

	/**
	 * 객체형데이터를 바이트데이터로 변환한다.
	 * 
	 * @param data
	 * @param fieldSize
	 * @return 바이트배열형 데이터
	 * @throws TranslationException
	 */
	@Override
	public byte[] trans(Object data, int fieldSize) throws TranslationException {
		byte[] result = null;
		// The value is adjusted before the type is resolved, so the switch below sees the
		// converted value.
		data = this.transRemoteType(data);

		int type = this.getType();

		if (this.getRemoteFieldParser() != null) { // 마샬링 필드인 경우
			type = this.getRemoteFieldParser().getType();
		}

		try {
			switch (type) {
				case 10:        // 문자열 
					String strDt = null;

					// A null value is written as an empty string, which the align and fill
					// settings then pad to fieldSize.
					if (data == null) {
						strDt = "";
					} else {
						strDt = data.toString();
					}

					result = ParseUtil.transStringToBytes(strDt, fieldSize, this.getAlign(), this.getFillData(), this.encoding);
					break;

				case 30:        // INT
					int intVal = 0;

					// An Integer is unboxed directly; any other object raises ClassCastException
					// and is parsed from its toString. For example, the String "42" becomes 42,
					// while "4.2" throws a NumberFormatException naming the key. A null value
					// becomes 0.
					try {
						if (data == null) {
							intVal = 0;
						} else {
							intVal = ((Integer) data).intValue();
						}
					} catch (ClassCastException cce) {
						try {
							intVal = (Integer.parseInt(data.toString()));
						} catch (NumberFormatException nfe) {
							throw new NumberFormatException(this.getKeyName() + " field data [int] parse error");
						}
					}
					result = ParseUtil.transIntToBytes(intVal, fieldSize);
					break;

				case 40:        // LONG
					// This follows the INT pattern: an Integer 7 is not a Long, so it goes through
					// Long.parseLong("7").
					long longVal = 0;

					try {
						if (data == null) {
							longVal = 0;
						} else {
							longVal = ((Long) data).longValue();
						}
					} catch (ClassCastException cce) {
						try {
							longVal = (Long.parseLong(data.toString()));
						} catch (NumberFormatException nfe) {
							throw new NumberFormatException(this.getKeyName()
									+ " field \ufffd\ufffd\ufffd\ufffd [long]\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd\ufffd\u04b0\ufffd");
						}
					}
					result = ParseUtil.transLongToBytes(longVal, fieldSize);
					break;

				case 60:        // DOUBLE
					// Only a Double is unboxed; an Integer or the String "3" is parsed with
					// Double.parseDouble and becomes 3.0.
					double doubleVal = 0;

					try {
						if (data == null) {
							doubleVal = 0;
						} else {
							doubleVal = ((Double) data).doubleValue();
						}
					} catch (ClassCastException cce) {
						try {
							doubleVal = (Double.parseDouble(data.toString()));
						} catch (NumberFormatException nfe) {
							throw new NumberFormatException(this.getKeyName()
									+ " field \ufffd\ufffd\ufffd\ufffd [double]\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u00f3\ufffd\ufffd\ufffd\u04b0\ufffd");
						}
					}

					result = ParseUtil.transDoubleToBytes(doubleVal, fieldSize);
					break;

				default:       // DEFAULT: 문자 타입
					result = ParseUtil.transStringToBytes(data == null ? "" : data.toString(), fieldSize, this.getAlign(), this.getFillData(), this.encoding);
					break;
			}

			return result;
		} catch (Exception e) {
			// The message combines the exception class name, the key name and the original
			// message.
			throw new TranslationException(e.getClass().getName() + " [" + this.getKeyName() + "] " + e.getMessage());
		}
	}
}
