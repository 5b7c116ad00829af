/*
 * Checks DefaultFieldParser's fixed-length byte conversion: parser builds one with a numeric type
 * code, key f and UTF-8; trans(value, length) encodes, and trans(bytes, offset, length) decodes.
 */
package corelogic.spi.parser.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultFieldParserTest
{
	private static DefaultFieldParser parser(int type)
	{
		DefaultFieldParser p = new DefaultFieldParser();
		p.setType(type);
		p.setKeyName("f");
		p.setEncoding("UTF-8");
		return p;
	}

	@Test
	void convertsNumbersAndStringsToFixedBytesAndBack() throws Exception
	{
		byte[] b = parser(30).trans(Integer.valueOf(258), 4);

		// Type 30 writes 258 = 1·256 + 2 as four big-endian bytes 0, 0, 1, 2.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, b);
		assertEquals(258, parser(30).trans(b, 0, 4));
		// Types 10 and 13 pad text on the right with spaces to the length, so "ab" in 4 bytes
		// becomes "ab  ".
		assertEquals("ab  ", new String(parser(10).trans("ab", 4), "UTF-8"));
		assertEquals("2024-01-02  ", new String(parser(13).trans("2024-01-02", 12), "UTF-8"));
	}

	@Test
	void marshalledFieldTravelsAsTextOfItsRemoteType() throws Exception
	{
		DefaultFieldParser p = parser(30);
		// With a type-10 remote parser the int travels as text: 42 becomes "42  " and is read back
		// as 42.
		p.setRemoteFieldParser(parser(10));

		byte[] b = p.trans(Integer.valueOf(42), 4);

		assertEquals("42  ", new String(b, "UTF-8"));
		assertEquals(42, p.trans(b, 0, 4));
	}
}
