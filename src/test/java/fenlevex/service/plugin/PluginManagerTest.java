/*
 * Tests plugin loading end to end. In the first test, a jar moved into the classes2 directory of a
 * started test application gets unpacked, its class loads through PluginManager.getClass, and
 * plugins.info records it as "jar|directory". Deleting that jar removes the unpacked directory,
 * and the class stops resolving. The second test builds an unpacked layout by hand and points a
 * new PluginManager at it. It checks resource lookup and the modification time read from a jar:
 * URL.
 */
package fenlevex.service.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.service.ServicesTestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest
{
	@Test
	void aDroppedJarIsUnpackedAndItsClassesLoad() throws Exception
	{
		// The source, the jar and the plugin directory all go in the parent of the test home.
		File home = ServicesTestApp.home();
		File src = new File(home.getParentFile(), "src/demo/plugin/Hello.java");
		ServicesTestApp.write(src, "package demo.plugin; public class Hello { public String toString() { return \"hello plugin\"; } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		// The jar is built outside the plugin directory, so it only appears there through the move
		// after startup.
		File jar = new File(home.getParentFile(), "demo.plugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// The entry path follows the package, so demo.plugin.Hello resolves once the jar is
			// unpacked.
			out.putNextEntry(new JarEntry("demo/plugin/Hello.class"));
			out.write(Files.readAllBytes(new File(src.getParentFile(), "Hello.class").toPath()));
		}
		File pluginDir = new File(home.getParentFile(), "classes2");
		pluginDir.mkdirs();
		// a second jar: plugins.info then holds two lines
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(pluginDir, "demo.other.jar"))))
		{
			out.putNextEntry(new JarEntry("demo/other/readme.txt"));
		}
		// The application starts before the move, so the test exercises a jar dropped into a
		// running application.
		ServicesTestApp.start(home, "", "");
		try
		{
			// An atomic move means the jar appears in one step, never partly written.
			Files.move(jar.toPath(), new File(pluginDir, jar.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
			// Unpacking happens in the background, so the test polls for the class file instead of
			// checking once.
			ServicesTestApp.waitFor(() -> new File(pluginDir, "demo/plugin/Hello.class").exists(), "the jar unpacked");
			// The class comes through PluginManager, not the test class path; the toString text
			// proves it is the compiled Hello.
			assertEquals("hello plugin", PluginManager.getClass("demo.plugin.Hello").getDeclaredConstructor().newInstance().toString());
			ServicesTestApp.waitFor(() -> ServicesTestApp.read(new File(pluginDir, "plugins.info")).contains("demo.plugin.jar|demo/plugin"), "plugins.info");

			// Deleting the jar is the only trigger here for removing the unpacked demo/plugin
			// directory.
			new File(pluginDir, jar.getName()).delete();
			ServicesTestApp.waitFor(() -> !new File(pluginDir, "demo/plugin").exists(), "the plugin removed");
			assertThrows(ClassNotFoundException.class, () -> PluginManager.getClass("demo.plugin.Hello"));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}

	@Test
	void aPluginResourceIsFoundBesideTheOtherEntriesAndItsJarTimeIsRead(@TempDir File root) throws Exception
	{
		// three unpacked plugins, only demo.three with a class
		ServicesTestApp.write(new File(root, "plugins.info"), "demo.one.jar|demo/one\ndemo.two.jar|demo/two\ndemo.three.jar|demo/three\n");
		// Each jar is an empty file that only supplies a modification time; each plugin gets the
		// same resource path under its own directory.
		for (String name : new String[] { "one", "two", "three" })
		{
			ServicesTestApp.write(new File(root, "demo." + name + ".jar"), "");
			ServicesTestApp.write(new File(root, "demo/" + name + "/resource/sitemap.xml"), "<sitemap/>");
		}
		File src = new File(root, "demo/three/Hello.java");
		ServicesTestApp.write(src, "package demo.three; public class Hello { }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		// A new instance sets the path, but the lookups below are static calls.
		new PluginManager().setPluginPath(root.getPath());

		assertNotNull(PluginManager.getResource("/demo/one/resource/sitemap.xml"));
		File jar = new File(root, "demo.one.jar");
		// The URL has the form jar:file:.../demo.one.jar!/entry, and the time expected is that of
		// the jar file itself, not of the unpacked resource.
		assertEquals(jar.lastModified(), PluginManager.getLatestModifiedTime(new URL("jar:" + jar.toURI().toURL() + "!/demo/one/resource/sitemap.xml")));
	}
}
