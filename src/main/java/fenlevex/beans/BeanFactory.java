package fenlevex.beans;

/**
 * Factory methods provide references to the Bean objects managed.
 *
 */
public interface BeanFactory {

	/**
	 * Returns an instance of the bean with the specified id.
	 *
	 * @param name the id of the bean
	 */
	Object getBean(String name) throws BeansException;

	/**
	 * Returns an instance of the bean with the specified id.
	 *
	 * @param name         the id of the bean
	 * @param requiredType bean type
	 */
	Object getBean(String name, Class requiredType) throws BeansException;

	/**
	 * Return an instance of the bean with the specified id.
	 *
	 * @param name the id of the bean
	 * @param args Arguments used when creating a bean
	 */
	Object getBean(String name, Object[] args) throws BeansException;

	String[] getBeanDefinitionNames();

	/**
	 * Close and release all objects managed by the BeanFactory.
	 */
	void close();

	/**
	 * Returns the bean type.
	 *
	 * @param name the id of the bean
	 */
	Class getType(String name);

	/**
	 * Returns the file path that defines the specified bean.
	 *
	 * @param name the id of the bean
	 */
	String getBeanDefinitionFilePath(String name);
}
