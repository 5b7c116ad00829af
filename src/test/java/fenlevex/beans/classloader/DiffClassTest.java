/*
 * Compiles two versions of demo.Foo with the system Java compiler, the second with an extra method
 * b. It then runs DiffClass.main on the first source root and both class directories while
 * capturing System.out. The output must name demo.Foo as differing in methods and list b under the
 * #2 class tag.
 */
package fenlevex.beans.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class DiffClassTest
{
	@Test
	void reportsTheClassesWhoseMembersDiffer() throws Exception
	{
		File root = Files.createTempDirectory("diffclass").toFile();
		File src = compile(root, "1", "public void a() {}");
		compile(root, "2", "public void a() {} public void b() {}");
		// Keeps the original stream so finally can restore it even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			DiffClass.main(new String[] { src.getPath(), new File(root, "classes1").getPath(), new File(root, "classes2").getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		String text = buf.toString("UTF-8");
		assertTrue(text.contains("Diff method :demo.Foo"), text);
		assertTrue(text.contains(" [#2 class] b"), text);
	}

	/** compiles demo.Foo with the body into root/classesN; @return the source root */
	private static File compile(File root, String n, String body) throws Exception
	{
		// Each version gets its own srcN source and classesN output directories under the shared
		// root. A nonzero compiler result fails the test at once.
		File src = new File(root, "src" + n);
		File java = new File(src, "demo/Foo.java");
		java.getParentFile().mkdirs();
		Files.write(java.toPath(), ("package demo; public class Foo { " + body + " }").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", new File(root, "classes" + n).getPath(), java.getPath()));
		return src;
	}
}
