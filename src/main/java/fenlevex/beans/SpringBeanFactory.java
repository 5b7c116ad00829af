/*
 * Adapts a Spring FileSystemXmlApplicationContext to BeanFactory: the constructor builds and
 * refreshes the context from the given files, and every other method delegates to it.
 */
package fenlevex.beans;

import fenlevex.CoreApplication;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.env.PropertySource;

/**
 * BeanFactory backed by a Spring application context.
 */
public class SpringBeanFactory implements BeanFactory {

	private final ConfigurableApplicationContext ctx;

	public SpringBeanFactory(String[] configLocations) {
		if(configLocations == null) {
			// With no locations, the context is created from an empty array and holds no beans.
			ctx = new FileSystemXmlApplicationContext(new String[0]);
		}
		else {
			// Each path gets the file: prefix so it is read from the file system. Refresh is
			// deferred so the property source and placeholder configurer below are in place before
			// definitions are processed.
			ctx = new FileSystemXmlApplicationContext(java.util.Arrays.stream(configLocations).map(p -> "file:" + p).toArray(String[]::new), false);
			// ${NAME} in bean values: the CoreApplication attribute, as DefaultBeanFactory expands it
			ctx.getEnvironment().getPropertySources().addLast(new PropertySource<CoreApplication>("fenlevex", CoreApplication.getInstance()) {
				public Object getProperty(String name) { return source.getAttributeText(name); }
			});
			PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
			placeholders.setEnvironment(ctx.getEnvironment());
			// Placeholders that no source resolves are left as written instead of failing refresh.
			placeholders.setIgnoreUnresolvablePlaceholders(true);
			ctx.addBeanFactoryPostProcessor(placeholders);
			ctx.refresh();
		}
	}

	public Object getBean(String name) throws BeansException {
		// Checked first so that an unknown name throws this package's BeanNotFoundException; the
		// other lookups pass Spring's own exceptions through.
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
		// Always null, because this factory keeps no per-bean source file.
		return null;
	}
}
