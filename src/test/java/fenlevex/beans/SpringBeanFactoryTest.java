/*
 * Boots CoreApplication with SpringBeanFactory as the factory class over the shipped core and
 * services bean files. It then checks that performanceMonitor is running and that a bean value
 * using FENLEVEX_CONFIG_HOME resolves against the config directory. It also checks that asking for
 * an undefined bean throws BeanNotFoundException. Shutdown runs in finally so a failed assertion
 * does not leave the application started.
 */
package fenlevex.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.service.Service;
import fenlevex.service.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringBeanFactoryTest
{
	@Test
	void springFactoryStartsTheShippedBeans(@TempDir Path home) throws Exception
	{
		String beans = new File("src/main/webapp/WEB-INF/fenlevex/beans").getAbsolutePath();
		Files.writeString(home.resolve("config.xml"), "<config><beans factoryClass=\"fenlevex.beans.SpringBeanFactory\"><configLocation>"
				+ beans + "/core-beans.xml," + beans + "/services-beans.xml</configLocation></beans></config>");
		CoreApplication app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		app.startup();
		try
		{
			// Collects name=status pairs for every service so that the failure message shows what
			// was running.
			StringBuffer running = new StringBuffer();
			for (Service svc : app.getServiceManager().getServiceArray())
			{
				running.append(svc.getName()).append('=').append(svc.getStatusText()).append(' ');
			}
			assertTrue(running.toString().contains("performanceMonitor=RUNNING "), running.toString());
			// ${FENLEVEX_CONFIG_HOME} in a bean value is expanded
			assertEquals(home.toRealPath() + "/../classes2", PluginManager.getPluginRootDirectory());
			// optional beans are looked up by catching BeanNotFoundException
			assertThrows(BeanNotFoundException.class, () -> app.getBean("fenlevex.clusteringEventService"));
		}
		finally
		{
			app.shutdown();
		}
	}
}
