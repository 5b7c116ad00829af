/*
 * Static helpers for fixed-width and tokenized string handling: splitting on a literal token,
 * padding or cutting to a width counted in EUC-KR bytes, zero filling, literal replacement and
 * small conversions. The three-argument split calls the two-argument one and then regroups its
 * pieces, and exist builds on split with trimming. removeChar relies on isNaN, removeStr delegates
 * to replaceStr, and the fill and fix methods share getStringPacketSize for byte counting. Nothing
 * mutable is shared: every method works only on its arguments and the constant fields.
 */
package fenlevex.util;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 문자열 연산을 처리할 때 사용하는 class
 */
public final class StringUtil {
	
	/**
	 * Label placed between the size limit and the offending value in the length-limit exception
	 * messages.
	 */
	private static final String VALUE_KOREAN = " 값:";
	public static final int PRE = 0;
	public static final int POST = 1;
	
	private StringUtil() {
	}

	/**
	 * Throws StringIndexOutOfBoundsException when length exceeds the string's length; unlike
	 * getMid, nothing is clamped.
	 */
	public static String getLeft(String string, int length) {
		return string.substring(0, length);
	}

	/**
	 * Takes the last length characters; a length larger than the string gives a negative start and
	 * throws.
	 */
	public static String getRight(String string, int length) {
		return string.substring(string.length() - length, string.length());
	}

	/**
	 * Clamps count so the slice never runs past the end: for "abcdef" with start 4 and count 5,
	 * length becomes 6 - 4 = 2 and the result is "ef". A start beyond the end still throws.
	 */
	public static String getMid(String string, int start, int count) {
		int length = count;
		if (string.length() <= start + length) {
			length = string.length() - start;
		}
		return string.substring(start, start + length);
	}

	/**
	 * Returns the first byte of the string in the platform default charset as a signed Java byte,
	 * so a first byte above 127 comes back negative; an empty string throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getAscii(String string) {
		byte[] b = string.getBytes();
		return b[0];
	}

	/**
	 * Keeps only the low 8 bits of charcode and decodes that single byte with the platform default
	 * charset.
	 */
	public static String getChr(int charcode) {
		byte[] b = { (byte) charcode };
		return new String(b);
	}

	/**
	 * Negative numbers come out in two's complement, for example -1 gives "ffffffff".
	 */
	public static String getHex(int number) {
		return Integer.toHexString(number);
	}

	/**
	 * ZEROS는 100개의 0을 가지고 있음
	 */
	private static final String ZEROS = "0000000000000000000000000"
			+ "0000000000000000000000000"
			+ "0000000000000000000000000"
			+ "0000000000000000000000000";

	/**
	 * 해당 문자열을 n개 만큼 더하여 새로운 문자를 만듬.
	 * 
	 * @param number
	 *            합할 크기
	 * @param character
	 *            합해질 문자열
	 * @return 문자열
	 */
	public static String getString(int number, String character) {
		// Appends character number times, so zero or a negative number gives an empty string, and
		// a null character appends the text "null" each time.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < number; i++) {
			sb.append(character);
		}
		return sb.toString();
	}

	/**
	 * 문자열을 일정 길이로 자름. 단, 이때 글자가 반드시 한글자 단위로 잘려야 함.
	 * 
	 * @param length
	 *            자를 길이
	 * @param string
	 *            자를 문자열
	 * @param ignored
	 *            플래그
	 * @return 잘린 문자열
	 */
	public static String[] splitLength(int length, String string,
			boolean ignored) {
		// The piece count is the whole quotient plus one for a remainder unless ignored is true:
		// "abcdefg" with length 3 gives 2 full pieces and remainder 1, so 3 pieces "abc", "def",
		// "g", or with ignored only "abc", "def". A length of 0 throws ArithmeticException here.
		int size = string.length() / length;
		int remainder = string.length() % length;

		if (!ignored && (remainder > 0)) {
			size++;
		}

		String[] pieces = new String[size];
		for (int i = 0; i < size; i++) {
			// The last piece runs to the end of the string, so it may be shorter than length.
			if (length * i + length >= string.length()) {
				pieces[i] = string.substring((length * i));
			} else {
				pieces[i] = string.substring((length * i), (length * i)
						+ length);
			}
		}
		return pieces;
	}

	/**
	 * trim 플래그에 따라 문자열을 trim하여 반환함.
	 */
	private static String getText(String txt, boolean trim) {
		if (trim) {
			return txt.trim();
		}
		return txt;
	}

	/**
	 * 문자열 값에 특정 문자가 있는지...
	 * 
	 * @param sourceString
	 * @param token
	 * @param findText
	 * @return
	 */
	public static boolean exist(String sourceString, String token,
			String findText) {
		// Splits with trimming and compares each piece exactly, so "a, b ,c" with token "," finds
		// "b"; a null or empty source gives no pieces and therefore false.
		String[] result = split(sourceString, token, true);
		for (String s : result) {
			if (findText.equals(s)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 소스 스트링을 스트링배열로 분리함. StringTokenizer와 비슷.<br>
	 * 만일 "1||2||3" 형태과 같이 구분자가 두개인 것이 있을 수도 있는데, 이때는<br>
	 * 먼저 모두 구분자를 "|"로 바꾸고 || 로 바꾸면 됨...
	 * 
	 * @param sourceString
	 *            소스스트링
	 * @param token
	 *            구분자
	 * @return 구분자로 나누어진 스트링 배열
	 */
	public static String[] split(String sourceString, String token) {
		return split(sourceString, token, false);
	}

	/**
	 * 주어진 토큰으로 문자열을 분리함.
	 * 
	 * @param sourceString
	 *            문자열
	 * @param token
	 *            토큰
	 * @param trim
	 *            trim 플래그
	 * @return token으로 분리된 문자열
	 */
	public static String[] split(String sourceString, String token, boolean trim) {
		String str = sourceString;
		// A null or empty source yields an empty array, not an array holding one empty string.
		if (str == null || str.length() == 0) {
			return new String[0];
		}
		List<String> list = new ArrayList<String>();
		int dLen = token.length();

		// When the token never occurs, the whole string (trimmed if asked) is the single element.
		if (str.indexOf(token) == -1) {
			list.add(getText(str, trim));
		} else {
			// Each pass takes the text before the next token and drops it together with the token,
			// and when no token remains the rest is added, so empty pieces survive: "a,,b" split
			// on "," gives "a", "", "b", and "a," gives "a", "".
			while (str.indexOf(token) != -1) {
				list.add(getText(str.substring(0, str.indexOf(token)), trim));
				str = str.substring(str.indexOf(token) + dLen);

				if (str.indexOf(token) == -1) {
					list.add(getText(str, trim));
				}
			}
		}

		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * 구분문 기준으로 자르되, 지정된 블럭은 구분문이 있어도 하나로 취급함.
	 * 
	 * @param sourceString
	 *            소스스트링
	 * @param token
	 *            구분문
	 * @param skipBlockStr
	 *            분리 대상에서 제외될 문자열 블럭
	 * @return 토큰으로 분리된 문자열
	 */
	public static String[] split(String sourceString, String token,
			String skipBlockStr) {

		// Splits on token first, then rejoins pieces that belong to one block marked by
		// skipBlockStr; a null marker returns the plain split.
		String[] result = split(sourceString, token);
		if (skipBlockStr == null) {
			return result;
		}

		List<String> list = new ArrayList<String>();

		StringBuffer buf = new StringBuffer();
		int skipBlockStrLen = skipBlockStr.length();
		// Each word is classified by whether the marker sits at its start (sp is 0) and whether
		// its last occurrence ends the word (ep equals lp); a non-empty buffer means a block is
		// open.
		for (String word : result) {
			int sp = word.indexOf(skipBlockStr);
			int ep = word.lastIndexOf(skipBlockStr);
			int lp = word.length() - skipBlockStrLen;

			// A word wrapped in the marker becomes one entry with the marker stripped, so "'a'"
			// gives "a", and a fresh buffer is started.
			if ((sp == 0) && (ep == lp) && (ep >= skipBlockStrLen)) {
				// 시작과 끝에 다 있는 경우
				list.add(word.substring(skipBlockStrLen, ep));
				buf = new StringBuffer();
			} else if ((ep >= 0) && (ep == lp) && ((sp != 0) || (buf.length() > 0))) {
				// 끝이 구분된 경우 시작은 무조건 있는 경우
				buf.append(word.substring(0, ep));
				// A word ending in the marker closes the block: the buffered earlier words,
				// rejoined with token, plus this word form one entry, so "'a,b'" split on "," with
				// marker "'" gives the single entry "a,b".
				list.add(buf.toString());
				buf = new StringBuffer();
			} else if (sp == 0) {
				// 시작은 구분되었지만 끝은 안나온 경우 끝인자는 현재꺼 포함해서 이전정보도
				// 그릇에 담아야함(끝에 나온게 이건 줄만 다음줄로 이어야함)
				buf.append(word.substring(skipBlockStrLen));
				// The token consumed by split is put back so the block's inner separators are
				// kept.
				buf.append(token);
			} else if (buf.length() == 0) {
				// A word without a marker outside a block is an entry of its own.
				list.add(word);
			} else {
				// 둘다 구분되지 않은 경우 계속 buf에 담아야함.
				buf.append(word);
				// Words without a marker inside a block go only to the buffer until a later word
				// ends with the marker; a block still open after the last word is not returned.
				buf.append(token);
			}
		}

		String[] array = new String[list.size()];
		list.toArray(array);

		return array;
	}

	/**
	 * 문자열에서 숫자가 아닌 문자 모두 제거하고 리턴
	 * 
	 * @param str
	 *            숫자와 문자가 같이 있는 문자열
	 * @return 숫자만 따로 변환된 문자열
	 */
	public static String removeChar(String str) {
		StringBuffer buf = new StringBuffer();
		char[] arr = str.toCharArray();
		// Keeps each char that Integer.parseInt accepts on its own, that is the digits, so "A1-2"
		// becomes "12"; a sign is dropped because "-" alone fails to parse.
		for (int i = 0; i < arr.length; i++) {
			if (!isNaN(arr[i])) {
				buf.append(arr[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * 숫자가 아닌지 검사하여 not a number면 true, is a number 면 false 리턴<br>
	 * <b>예)</b> isNaN('A') = true <br>
	 * <b>예)</b> isNan('2') = false
	 * 
	 * @param str
	 *            검사할 문자
	 * @return 한자리 문자가 숫자인지 아닌지의 여부
	 */
	public static boolean isNaN(char str) {
		return isNaN(String.valueOf(str));
	}

	/**
	 * 숫자가 아닌지 검사하여 not a number면 true, is a number 면 false 리턴
	 * 
	 * @param str
	 *            검사할 문자열
	 * @return 숫자인지 아닌지의 여부
	 */
	public static boolean isNaN(String str) {
		try {
			// Any string Integer.parseInt rejects counts as not a number, including null, empty,
			// decimals and values outside the int range, so "3.5" and "99999999999" both give
			// true.
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return true;
		}
		return false;
	}

	/**
	 * 문자열의 길이가 0이 아닌지 유무 판단
	 * 
	 * @param str
	 *            검증할 문자열
	 * @return 문자열의 길이가 0인지 아닌지의 여부(0이아니면 true). 단 null이면 false
	 */
	public static boolean hasLength(String str) {
		return (str != null && str.length() > 0);
	}

	/**
	 * 문자열이 정상적인 문자열인지 검사(화이트기호 무시)
	 * 
	 * @param str
	 *            검증할 문자열
	 * @return 정상적인 문자열 존재 유무를 반환, 단 null이면 false
	 */
	public static boolean hasText(String str) {
		// Null or empty is false; otherwise the result is true as soon as one character is not
		// whitespace per Character.isWhitespace, so " \t" gives false.
		if (!hasLength(str)) {
			return false;
		}
		int strLen = str.length();
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 문자열을 long 형으로 변화시킨다 +123이나 123이면 앞에 +를 없앤다.
	 * 
	 * @param str
	 *            변환할 문자열
	 * @return 실제 값으로의 long
	 */
	public static long parseLong(String str) {
		// The '+' check looks at the untrimmed first character, then the trimmed text minus its
		// first character is parsed, so "+12" gives 12; an empty str throws from charAt.
		if (str.charAt(0) == '+') {
			return Long.parseLong(str.trim().substring(1));
		} else {
			return Long.parseLong(str.trim());
		}
	}

	/**
	 * 문자열을 int 형으로 변화시킨다 +123이나 123이면 앞에 +를 없앤다.
	 * 
	 * @param str
	 *            변환할 문자열
	 * @return 실제 값으로의 int
	 */
	public static int parseInt(String str) {
		// Surrounding whitespace is trimmed before parsing; null throws NullPointerException from
		// trim.
		return Integer.parseInt(str.trim());
	}

	/**
	 * 스트링의 바이트 사이즈를 구한다.
	 * 
	 * @param txt
	 *            계산할 문자열
	 * @return int
	 */
	private static int getStringPacketSize(String txt, String charsetName) {
		// 입력값을 기준으로 담을 글자 수 구함
		if (txt == null) {
			return 0;
		}
		try {
			// Counts bytes, not characters, in the named charset; an unsupported charset falls
			// back to the platform default, and null counts as 0.
			return txt.getBytes(charsetName).length;
		} catch (UnsupportedEncodingException usee) {
			return txt.getBytes().length;
		}
	}

	/**
	 * 문자열의 길이가 size보다 클 경우는 Exception을 발생시키고 작은 경우에는 공백을 채움
	 * 
	 * @param value
	 *            기준이 되는 문자열
	 * @param size
	 *            공백을 채울 크기
	 * @return 문자열
	 */
	public static final String fillSpace(String value, int size) {
		return fillSpace(value, size, false);
	}
	
	public static final String fillSpace(String value, int size, boolean isAllowOver) {
		String str = value;
		if (str == null) {
			str = "";
		}
		// The width is measured in EUC-KR bytes while the padding is single spaces, so a value
		// taking 4 bytes with size 6 gets 2 spaces; null is treated as "".
		int spaces = size - getStringPacketSize(str, "EUC-KR");
		if (spaces < 0) {
			// With isAllowOver the original value is returned untouched instead of throwing.
			if(isAllowOver) return value;
			throw new RuntimeException("문자열이 제한길이를 넘었습니다. 길이제한:"
					+ size + VALUE_KOREAN + str);
		}

		StringBuffer sb = new StringBuffer(spaces);
		for (int i = 0; i < spaces; i++) {
			sb.append(" ");
		}
		return str.concat(sb.toString());
	}

	/**
	 * 기준이 되는 문자열의 길이를 size크기로 고정시킨다(넘으면 substring 처리한다).
	 * 
	 * @param value
	 *            기준이 되는 문자열
	 * @param size
	 *            공백을 채울 크기
	 * @return 문자열
	 */
	public static String fixSize(String value, int size) {
		String str = value;
		if (str == null) {
			str = "";
		}
		int spaces = size - getStringPacketSize(str, "EUC-KR");
		if (spaces < 0) {
			// An over-long value is cut by whole characters to at most size bytes; a double-byte
			// character that would not fit is dropped and its byte padded below.
			while (getStringPacketSize(str, "EUC-KR") > size) {
				str = str.substring(0, str.length() - 1);
			}
			spaces = size - getStringPacketSize(str, "EUC-KR");
		}

		StringBuffer sb = new StringBuffer(spaces);
		for (int i = 0; i < spaces; i++) {
			sb.append(" ");
		}
		return str.concat(sb.toString());
	}
	
	/**
	 * 특정 문자열을 적었던 만큼 채운다.
	 * 
	 * @param input 입력문자열
	 * @param cnt 전체 문자열 수
	 * @param s 채워질 문자열
	 * @param gubun inputString:0 || s:1
	 * @return
	 */
	public static String fillString(String input, int cnt, String s, int gubun) {
		// Null input is padded like an empty string.
		if (input == null) {
			input = "";
		}
		StringBuffer strbuf = new StringBuffer(input);
		// The pad count is cnt minus the input's EUC-KR byte count, one copy of s per missing
		// byte.
		int strSize = getStringPacketSize(input, "EUC-KR"); // 입력값을 기준으로 담을 글자 수 구함

		// gubun 0 pads on the left by reversing, appending and reversing back: "12" with cnt 5 and
		// s "0" becomes "21000" and then "00012"; any other gubun pads on the right. Because the
		// pads are reversed too, a multi-character s appears reversed on the left.
		if (gubun == 0) {
			strbuf = strbuf.reverse();
		}
		for (int i = 0; i < cnt - strSize; i++) {
			strbuf.append(s);
		}
		if (gubun == 0) {
			strbuf = strbuf.reverse();
		}
		return strbuf.toString();
	}

	/**
	 * Subtracts the extra bytes the value takes in the platform default charset from size, so a
	 * 2-character value taking 4 bytes with size 10 gives 8; null returns size unchanged.
	 */
	public static int getByteSize(String value, int size) {
		if(value==null) return size;
		int charCount = value.length();
		int byteCount = value.getBytes().length;
		return size + charCount - byteCount;
	}

	/**
	 * size보다 작으면 뒤에 공백을 채우고, size보다 크면 Exception을 발생시킴
	 * 
	 * @param value
	 *            기준이 되는 문자열
	 * @param size
	 *            공백을 채울 크기
	 * @return String
	 */
	public static final String fillSpaceForBytes(String value, int size) {
		String str = value;
		if (str == null) {
			str = "";
		}
		// Unlike fillSpace this measures value itself, which getStringPacketSize counts as 0 bytes
		// when null, and then pads the "" substitute.
		int spaces = size - getStringPacketSize(value, "EUC-KR");
		if (spaces < 0) {
			throw new RuntimeException("문자열이 제한길이를 넘었습니다. 길이제한:"
					+ size + VALUE_KOREAN + str);
		}

		StringBuffer sb = new StringBuffer(spaces);
		for (int i = 0; i < spaces; i++) {
			sb.append(" ");
		}
		return str.concat(sb.toString());
	}

	/**
	 * 스트링의 길이가 size 보다 작을 경우에는 숫자 앞에 0을 채운다<br>
	 * 이때 반드시 String으로 넣어줘야함.
	 * 
	 * @param str
	 *            기준이 되는 문자열
	 * @param size
	 *            전체 문자열
	 * @return String
	 */
	public static final String fillZero(String str, int size) {
		// Prefixes from the 100-character ZEROS constant, so "42" with size 5 gives "00042"; a
		// shortfall above 100 makes substring throw, and a null str throws NullPointerException.
		int zeros = size - str.length();
		if (zeros < 0) {
			throw new RuntimeException("숫자가 제한길이를 넘었습니다. 길이제한:" + size
					+ VALUE_KOREAN + str);
		} else if (zeros == 0) {
			return str;
		}
		return (ZEROS.substring(0, zeros) + str);
	}

	/**
	 * 스트링의 길이가 size 보다 작을 경우에는 숫자 뒤에 0을 채운다
	 * 
	 * @param str
	 *            기준이 되는 문자열
	 * @param size
	 *            전체 문자열
	 * @return 0이 채워진 스트링
	 */
	public static final String fillBackZero(String str, int size) {
		// Pads on the right: "42" with size 5 gives "42000"; a str longer than size throws.
		int zeros = size - str.length();
		StringBuffer sb = new StringBuffer(str);
		if (zeros < 0) {
			throw new RuntimeException("숫자가 제한길이를 넘었습니다. 길이제한:" + size
					+ VALUE_KOREAN + str);
		}
		for (int i = 0; i < zeros; i++) {
			sb.append('0');
		}

		return sb.toString();
	}

	/**
	 * 주어진 문자열에서 특정 문자열을 제거함
	 * 
	 * @param source
	 *            문자열
	 * @param findStr
	 *            제거할 문자열
	 * @return 제거된 문자열
	 */
	public static String removeStr(String source, String findStr) {
		return replaceStr(source, findStr, "");
	}

	/**
	 * 주어진 문자열에 위치한 특정문자열을 다른 문자열로 대체함
	 * 
	 * @param source
	 *            문자열
	 * @param keyStr
	 *            제거할 문자열
	 * @param replacement
	 *            대체할 문자열
	 * @return 대체된 문자열
	 */
	public static String replaceStr(String source, String keyStr,
			String replacement) {
		int startIndex = 0;
		int curIndex = 0;
		String toStr = replacement;
		StringBuffer result = new StringBuffer();

		// A null replacement becomes a single space, not an empty string.
		if (toStr == null) {
			toStr = " ";
		}

		int sourceLen = source.length();
		int keyLen = keyStr.length();

		// A left-to-right, non-overlapping scan that resumes after each match: "aaa" with key "aa"
		// and replacement "b" gives "ba".
		while ((curIndex = source.indexOf(keyStr, startIndex)) >= 0) {
			result.append(source.substring(startIndex, curIndex)).append(toStr);
			startIndex = curIndex + keyLen;
		}

		// Appends the text after the last match, or the whole source when nothing matched.
		if (startIndex <= sourceLen) {
			result.append(source.substring(startIndex, sourceLen));
		}

		return result.toString();
	}

	/**
	 * 주어진 문자열에 위치한 특정문자열을 다른 문자열로 대체함, 이때 재귀적으로 대체함.
	 * 
	 * @param source
	 *            문자열
	 * @param keyStr
	 *            제거할 문자열
	 * @param replacement
	 *            대체할 문자열
	 * @return 대체된 문자열
	 */
	public static String replaceRecursive(String source, String keyStr,
			String replacement) {
		int startIndex = 0;
		int curIndex = 0;
		String toStr = replacement;
		StringBuffer result = new StringBuffer();

		if (toStr == null) {
			toStr = " ";
		}

		int sourceLen = source.length();
		int keyLen = keyStr.length();

		while ((curIndex = source.indexOf(keyStr, startIndex)) >= 0) {
			result.append(source.substring(startIndex, curIndex)).append(toStr);
			startIndex = curIndex + keyLen;
		}

		if (startIndex <= sourceLen) {
			result.append(source.substring(startIndex, sourceLen));
		}
		String txt = result.toString();

		// Repeats whole passes until the key no longer occurs, so text that forms a new key after
		// replacing is replaced again: "aab" with key "ab" and replacement "b" gives "ab" after
		// one pass and "b" after the second. A replacement that holds the key itself gets one pass,
		// as every further pass would find the key again.
		if (txt.indexOf(keyStr) >= 0 && toStr.indexOf(keyStr) < 0) {
			txt = replaceRecursive(txt, keyStr, toStr);
		}
		return txt;
	}

	/**
	 * 특정 문자열을 다른 문자열로 대치함
	 * 
	 * @param source
	 *            소스 문자열
	 * @param problemStr
	 *            치환되어야 할 문제 문자열
	 * @param replacement
	 *            대체할 문자열
	 * @return String
	 */
	static String replaceStrFromEnd(String source, String problemStr,
			String replacement) {
		int size = problemStr.length();
		String replace = replacement;
		String str = source;

		if (replace == null) {
			replace = " ";
		}

		// Works from the last occurrence backwards; each edit changes text only at or after i, so
		// searching again from i - 1 still finds the unchanged earlier occurrences. "a.b.c" with
		// "." and "--" gives "a--b--c".
		for (int i = str.lastIndexOf(problemStr); i >= 0; i = str.lastIndexOf(
				problemStr, i - 1)) {
			if (i == 0) {
				str = replace + str.substring(i + size);
			} else {
				str = str.substring(0, i) + replace
						+ str.substring(i + size);
			}
		}

		return str;
	}

	/**
	 * 특정 문자열을 다른 문자열로 대치. 주의! 문자열 배열의 순서로 replace시킴
	 * 
	 * @param source
	 *            소스 문자열
	 * @param keyStr
	 *            치환되어야 할 문제 문자열
	 * @param toStr
	 *            순서대로 대체할 문자열 배열
	 * @return 바꾼된 문자열
	 */
	public static String replaceStr(String source, String keyStr, String[] toStr) {
		int startIndex = 0;
		int curIndex = 0;
		int i = 0;
		StringBuffer result = new StringBuffer();
		String specialString = " ";

		while ((curIndex = source.indexOf(keyStr, startIndex)) >= 0) {
			// Each match takes the next non-null array element; once the array runs out, or at a
			// null element, the last used replacement repeats, starting from a single space, so
			// "?-?-?" with {"1", "2"} gives "1-2-2".
			if ((i < toStr.length) && (toStr[i] != null)) {
				specialString = toStr[i++];
			}
			result.append(source.substring(startIndex, curIndex)).append(
					specialString);
			startIndex = curIndex + keyStr.length();
		}

		if (startIndex <= source.length()) {
			result.append(source.substring(startIndex, source.length()));
		}

		return result.toString();
	}

	/**
	 * 문자열 맨 앞에 0이 있으면 제거함.
	 * 
	 * @param zeroStr
	 *            0이 포함된 문자열
	 * @return 0이 제거된 문자열
	 */
	public static String removeZero(String zeroStr) {
		if (zeroStr == null) {
			return "0";
		}
		int pos = 0;
		int mark = 0;

		// 맨 앞에 0을 잘라 줌
		while (mark >= 0) {
			// indexOf('0', pos) equals pos only while the character at pos is '0', so pos stops at
			// the first other character: "0012" gives "12", and "000" gives "" because indexOf
			// returns -1 at the end.
			mark = zeroStr.indexOf('0', pos);

			if (pos != mark) {
				break;
			}
			pos++;
		}

		return zeroStr.substring(pos, zeroStr.length());
	}

	/**
	 * 문자 배열을 문자열 형태로 가공함.
	 * 
	 * @param arrStr
	 *            문자열 배열
	 * @param result
	 *            결과를 담을 스트링버퍼
	 * @return result에 단일 quote를 붙인 문자열
	 */
	public static StringBuffer addStr(String[] arrStr, StringBuffer result) {
		// Null elements are skipped and every value, the last included, is followed by a comma, so
		// {"a", null, "b"} appends "'a','b',". The caller's buffer is modified and returned.
		for (int cnt = 0; cnt < arrStr.length; cnt++) {
			if (arrStr[cnt] == null) {
				continue;
			}
			result.append("'" + arrStr[cnt] + "',");
		}
		return result;
	}

	/**
	 * 스트링의 앞뒤 여백을 잘라내는데... 이 메서드는 공백, 엔터, 탭등을 모두 삭제시킬수 있다.
	 * 
	 * @param s
	 *            the string to trim(문자열 오브젝트)
	 * @return 트리밍된 문자열
	 */
	public static synchronized String trim(String s) {

		// Strips from both ends every character whose code is at most that of the space character;
		// being static synchronized, calls take the StringUtil class lock.
		int st = 0;
		char[] val = s.toCharArray();
		int count = val.length;
		int len = count;

		while ((st < len)
				&& (((val[st]) <= ' ') || (val[st] == '\t'))
				) {
			st++;
		}
		while ((st < len)
				&& (((val[len - 1]) <= ' ') || (val[len - 1] == '\t'))
				) {
			len--;
		}

		// The original instance is returned when nothing was stripped.
		return ((st <= 0)
				&& (len >= count)
				) ? s : s.substring(st, len);

	}

	/**
	 * String[]를 Trim한다.
	 * 
	 * @param src
	 *            trim용 문자열
	 * @return 트림 처리된 문자열
	 */
	public static String[] trim(String[] src) {
		// Null gives a new empty array; otherwise the elements are trimmed in place, the same
		// array is returned, and a null element throws NullPointerException.
		if (src == null) {
			return new String[0];
		}

		for (int i = 0; i < src.length; i++) {
			src[i] = trim(src[i]);
		}

		return src;
	}

	/**
	 * 문자열 배열 중에서 값을 반환한다.
	 * 
	 * @param stringArray
	 *            스트링 배열
	 * @param idx
	 *            인덱스
	 * @return stringArray[idx]
	 */
	public static String getArrayValue(String[] stringArray, int idx) {
		// Any exception, such as a null array or an index out of range, yields null.
		try {
			return stringArray[idx];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 주어진 배열에 가져온 값이 있는지 여부를 판단
	 * 
	 * @param valueArray
	 *            문자배열
	 * @param value
	 *            문자열
	 * @return value가 valueArray에 있는지 유무
	 */
	public static boolean existValue(String[] valueArray, String value) {
		// A null array or null value gives false, and null elements never match.
		if ((valueArray == null) || (value == null)) {
			return false;
		}

		for (int i = 0; i < valueArray.length; i++) {
			if (value.equals(valueArray[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 정규표현식 파서
	 * 
	 * @param input
	 *            대상 문자열
	 * @param regexp
	 *            정규 표현식
	 * @return 배열
	 */
	public static String[] match(String input, String regexp) {
		Matcher matcher = Pattern.compile(regexp).matcher(input);
		// Sized for group 0 plus every capture group; each find overwrites the slots, so only the
		// last match survives: "a1b2" with "([a-z])(\\d)" gives {"b2", "b", "2"}, and with no
		// match every slot stays null.
		String[] results = new String[matcher.groupCount() + 1];

		while (matcher.find()) {
			for (int i = 0; i < results.length; i++) {
				results[i] = matcher.group(i);
			}
		}

		return results;
	}

	/**
	 * 첫번째 문자를 대문자로 변환하고 리턴
	 * 
	 * @param msg
	 *            변환할 문자열
	 * @return 변환된 문자열
	 */
	public static String toFirstCharUpperCase(String msg) {
		// An empty msg throws ArrayIndexOutOfBoundsException; null throws NullPointerException.
		char[] stringArray = msg.toCharArray();
		stringArray[0] = Character.toUpperCase(stringArray[0]);
		msg = new String(stringArray);

		return msg;
	}

	/**
	 * string to properties
	 * 
	 * @param propsText
	 *            문자열
	 * @return Properties
	 */
	public static Properties toProperties(String propsText) {
		String str = propsText;
		Properties inProps = new Properties();

		try {
			// Semicolons become line breaks, so "a=1;b=2" loads as a=1 and b=2; the text is read as
			// characters, so no charset is involved. Any exception, including NullPointerException
			// for null input, is swallowed and the empty or partly filled Properties is returned.
			str = StringUtil.replaceStr(str, ";", "\n");
			StringReader is = new StringReader(str);
			inProps.load(is);
		} catch (Exception e) {
		}

		return inProps;

	}

	/**
	 * 문자열의 첫번째 글자를 대문자로...
	 * 
	 * @param msg
	 *            변환할 문자열
	 * @return msg 변환된 문자열
	 */
	public static String capitalize(String msg) {
		// Null, empty or all-whitespace text is returned as is; otherwise only the first character
		// is upper-cased, even when it is whitespace.
		if (hasText(msg)) {
			return msg.substring(0, 1).toUpperCase()
					+ msg.substring(1, msg.length());
		} else {
			return msg;
		}
	}

	/**
	 * 문자열 Counter
	 * 
	 * @param text
	 *            매개 문자열
	 * @param matchText
	 *            매개 문자열2
	 * @return matchText 존재 수
	 */
	public static int count(String text, String matchText) {
		// Null text counts 0; matches do not overlap because the search restarts after each match,
		// so "aaaa" with "aa" counts 2.
		if (text == null) {
			return 0;
		}
		int counter = 0;

		for (int p = text.indexOf(matchText); p >= 0; p = text.indexOf(
				matchText, (p + (matchText.length())))) {
			counter++;
		}

		return counter;
	}

}
