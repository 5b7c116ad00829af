/*
 * Drives NormalLoggerWriter into an in-memory buffer, with a stub Config that answers only the key
 * skipPrefix. One test checks that a single written character passes through unchanged. The other
 * has 4 threads print 20000 lines each, then checks that every line's leading time stamp falls
 * between the clock readings taken just before and just after its println.
 */
package fenlevex.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NormalLoggerWriterTest
{
	/**
	 * Every writer built by a test prints into this one buffer, so the test reads it back whole.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * The stub returns skipPrefix for that key and null for every other key; the PrintStream
	 * flushes automatically and writes UTF-8.
	 */
	private NormalLoggerWriter writer(String skipPrefix)
	{
		Config conf = new Config()
		{
			private static final long serialVersionUID = 1L;

			public String getText()
			{
				return "";
			}

			public String getString(String key)
			{
				return "skipPrefix".equals(key) ? skipPrefix : null;
			}
		};
		return new NormalLoggerWriter(new PrintStream(out, true, StandardCharsets.UTF_8), true, conf, "<I>");
	}

	@Test
	void writeOfOneCharacterPrintsTheCharacter()
	{
		// With skipPrefix "true" the output is exactly "A", with no prefix or time.
		writer("true").write('A');
		assertEquals("A", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void linesOfSeveralThreadsCarryTheirOwnTime() throws Exception
	{
		NormalLoggerWriter log = writer(null);
		int threads = 4;
		int lines = 20000;
		// The arrays are indexed by thread and line number, and each worker writes only its own
		// row, so no locking is needed.
		long[][] before = new long[threads][lines];
		long[][] after = new long[threads][lines];
		Thread[] workers = new Thread[threads];
		for (int t = 0; t < threads; t++)
		{
			int n = t;
			workers[t] = new Thread(() -> {
				for (int i = 0; i < lines; i++)
				{
					before[n][i] = System.currentTimeMillis();
					// The cast picks the println(Object) overload.
					log.println((Object) ("#" + n + "-" + i));
					after[n][i] = System.currentTimeMillis();
				}
			});
			workers[t].start();
		}
		for (Thread w : workers)
		{
			w.join();
		}

		SimpleDateFormat form = new SimpleDateFormat(Logger.DEFAULT_LOG_TIME_FORMAT, Locale.KOREA);
		// 4 * 20000 = 80000 lines must come out, so no line may be lost or merged with another.
		String[] text = out.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(threads * lines, text.length);
		for (String line : text)
		{
			String[] id = line.substring(line.lastIndexOf('#') + 1).trim().split("-");
			int n = Integer.parseInt(id[0]);
			int i = Integer.parseInt(id[1]);
			// The first 18 characters are parsed as the time in the default log time format.
			long time = form.parse(line.substring(0, 18)).getTime();
			// A stamp inside the window proves it was taken during that line's own call and not
			// shared with another thread.
			assertTrue(before[n][i] <= time && time <= after[n][i], line);
		}
	}
}
