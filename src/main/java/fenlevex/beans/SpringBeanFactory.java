package fenlevex.beans;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * BeanFactory backed by a Spring application context.
 */
public class SpringBeanFactory implements BeanFactory {

	private final ConfigurableApplicationContext ctx;

	public SpringBeanFactory(String[] configLocations) {
		if(configLocations == null) {
			ctx = new FileSystemXmlApplicationContext(new String[0]);
		}
		else {
			ctx = new FileSystemXmlApplicationContext(java.util.Arrays.stream(configLocations).map(p -> "file:" + p).toArray(String[]::new));
		}
	}

	public Object getBean(String name) throws BeansException {
		if (!ctx.containsBean(name)) throw new BeanNotFoundException(name);
		return ctx.getBean(name);
	}

	public Object getBean(String name, Class requiredType) throws BeansException {
		return ctx.getBean(name, requiredType);
	}

	public Object getBean(String name, Object[] args) throws BeansException {
		return ctx.getBean(name, args);
	}

	public String[] getBeanDefinitionNames() {
		return ctx.getBeanDefinitionNames();
	}

	public void close() {
		ctx.close();
	}

	public Class getType(String name) {
		return ctx.getType(name);
	}

	public String getBeanDefinitionFilePath(String name) {
		return null;
	}
}
