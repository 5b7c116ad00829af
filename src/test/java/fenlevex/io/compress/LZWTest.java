/*
 * Checks that LZW blocks written one after another to the same packed stream come back one block
 * per unCompress call. Input is given as byte arrays, as input streams and as an array with a
 * length of zero.
 */
package fenlevex.io.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LZWTest
{
	@Test
	void twoBlocksInOneStreamExpandToTheirInput() throws Exception
	{
		// bytes above 0x7f, a long run (code used right after it is defined) and enough data to fill the code table
		byte[] first = new byte[60000];
		Random random = new Random(7);
		for (int i = 0; i < first.length; i++)
		{
			// The first thousand bytes are all a, the rest random values from 200 to 239, above
			// 0x7f; the fixed seed gives the same data on every run.
			first[i] = (byte) (i < 1000 ? 'a' : random.nextInt(40) + 200);
		}
		byte[] second = "hello hello hello".getBytes("utf-8");

		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		LZW.compress(first, new CodeOutputPacker(packed));
		LZW.compress(new ByteArrayInputStream(second), new CodeOutputPacker(packed));

		CompressInputStream in = new CompressInputStream(new ByteArrayInputStream(packed.toByteArray()));
		assertArrayEquals(first, in.unCompress());
		assertArrayEquals(second, in.unCompress());
	}

	@Test
	void emptyInputCompressesToABlockThatExpandsToNothing() throws Exception
	{
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Compress returns 0 for empty input, yet each call still writes a block, since three
		// empty blocks are read back below.
		assertEquals(0, LZW.compress(new ByteArrayInputStream(new byte[0]), new CodeOutputPacker(packed)));
		assertEquals(0, LZW.compress(new byte[0], new CodeOutputPacker(packed)));
		// A length of 0 compresses none of the three bytes of abc.
		assertEquals(0, LZW.compress("abc".getBytes("utf-8"), 0, new CodeOutputPacker(packed)));

		CompressInputStream in = new CompressInputStream(new ByteArrayInputStream(packed.toByteArray()));
		for (int i = 0; i < 3; i++)
		{
			assertArrayEquals(new byte[0], in.unCompress());
		}
	}
}
