/*
 * Checks that ReverseClassLoader defines a class again after it changes on disk. Greeting is
 * compiled into the temporary directory and loaded through a URLClassLoader. It is then recompiled
 * with new text and loaded through a ReverseClassLoader whose parent is that URLClassLoader. The
 * second load must return the new text rather than use the class the parent already holds.
 */
package fenlevex.beans.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReverseClassLoaderTest
{
	@TempDir
	Path dir;

	@Test
	void loadClsDefinesTheChangedClassAgain() throws Exception
	{
		compileGreeting("one");
		URLClassLoader app = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader());
		assertEquals("one", greet(app.loadClass("reload.Greeting")));

		compileGreeting("two");
		// as BeanMeta reloads a bean class that the application loader already holds
		ReverseClassLoader loader = new ReverseClassLoader(app);
		loader.setLocalClassPath();
		loader.setClassPath(dir.toString());
		assertEquals("two", greet(loader.loadCls("reload.Greeting")));
	}

	private void compileGreeting(String text) throws Exception
	{
		Path src = dir.resolve("Greeting.java");
		Files.writeString(src, "package reload; public class Greeting implements java.util.function.Supplier<String> "
				+ "{ public String get() { return \"" + text + "\"; } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
	}

	@SuppressWarnings("unchecked")
	private String greet(Class<?> c) throws Exception
	{
		// The cast works across both loaders because Greeting implements the JDK Supplier
		// interface, which they share through the parent chain.
		return ((Supplier<String>) c.getDeclaredConstructor().newInstance()).get();
	}
}
