package fenlevex.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.CoreApplication;
import fenlevex.service.Service;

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
				+ beans + "/core-beans.xml</configLocation></beans></config>");
		CoreApplication app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		app.startup();
		try
		{
			StringBuffer running = new StringBuffer();
			for (Service svc : app.getServiceManager().getServiceArray())
			{
				running.append(svc.getName()).append('=').append(svc.getStatusText()).append(' ');
			}
			assertEquals("performanceMonitor=RUNNING ", running.toString());
			// optional beans are looked up by catching BeanNotFoundException
			assertThrows(BeanNotFoundException.class, () -> app.getBean("fenlevex.clusteringEventService"));
		}
		finally
		{
			app.shutdown();
		}
	}
}
