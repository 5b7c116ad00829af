package fenlevex.service.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.service.ServicesTestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class PluginManagerTest
{
	@Test
	void aDroppedJarIsUnpackedAndItsClassesLoad() throws Exception
	{
		File home = ServicesTestApp.home();
		File src = new File(home.getParentFile(), "src/demo/plugin/Hello.java");
		ServicesTestApp.write(src, "package demo.plugin; public class Hello { public String toString() { return \"hello plugin\"; } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		File jar = new File(home.getParentFile(), "demo.plugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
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
		ServicesTestApp.start(home, "", "");
		try
		{
			Files.move(jar.toPath(), new File(pluginDir, jar.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
			ServicesTestApp.waitFor(() -> new File(pluginDir, "demo/plugin/Hello.class").exists(), "the jar unpacked");
			assertEquals("hello plugin", PluginManager.getClass("demo.plugin.Hello").getDeclaredConstructor().newInstance().toString());
			ServicesTestApp.waitFor(() -> ServicesTestApp.read(new File(pluginDir, "plugins.info")).contains("demo.plugin.jar|demo/plugin"), "plugins.info");

			new File(pluginDir, jar.getName()).delete();
			ServicesTestApp.waitFor(() -> !new File(pluginDir, "demo/plugin").exists(), "the plugin removed");
			assertThrows(ClassNotFoundException.class, () -> PluginManager.getClass("demo.plugin.Hello"));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
