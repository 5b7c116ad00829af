/*
 * Tests SmartFile's unique naming and its reading and writing in a chosen encoding. It also tests
 * replace, which keeps the old content in a .bak file and leaves none when the file cannot be
 * read.
 */
package fenlevex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SmartFileTest
{
	@Test
	void aBareFileNameGetsAUniqueName()
	{
		// pom.xml is in the working directory
		assertEquals("!pom.xml", new SmartFile("pom.xml").getUniqueFile().getName());
	}

	@Test
	void textIsAppendedAndReplacedInTheFileEncoding() throws Exception
	{
		String dir = Files.createTempDirectory("smartfile").toString();
		SmartFile f = new SmartFile(dir, "a.txt", "UTF-16BE");
		f.appendContent("\u00e9a");
		// UTF-16BE writes each of these characters as two bytes, high byte first: é as 0x00 0xE9
		// and a as 0x00 0x61.
		assertArrayEquals(new byte[] { 0, (byte) 0xe9, 0, 'a' }, Files.readAllBytes(f.toPath()));
		f.replace("a", "b");
		assertEquals("\u00e9b", f.getContent());
		// The backup beside the file keeps the text as it was before the replace.
		assertEquals("\u00e9a", new SmartFile(dir, "a.txt.bak", "UTF-16BE").getContent());
	}

	@Test
	void aReplaceThatCannotReadTheFileFails() throws Exception
	{
		SmartFile missing = new SmartFile(Files.createTempDirectory("smartfile").toString(), "missing.txt");
		assertThrows(IOException.class, () -> missing.replace("a", "b"));
		assertEquals(false, new File(missing.getPath() + ".bak").exists());
	}
}
