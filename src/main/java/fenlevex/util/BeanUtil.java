package fenlevex.util;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Bean property access through Spring's BeanWrapper: String values are converted to the
 * setter type (int, long, boolean, ...), other values (Map, List, beans) are passed as they are.
 */
public class BeanUtil
{
	public static void setBeanProperty(Object bean, String propertyName, Object value) throws Exception
	{
		new BeanWrapperImpl(bean).setPropertyValue(propertyName, value);
	}

	public static Object getProperty(Object bean, String propertyName) throws Exception
	{
		return new BeanWrapperImpl(bean).getPropertyValue(propertyName);
	}

	/**
	 * @return the public no-arg get... methods of the class, without getClass()
	 */
	public static Method[] getGetMethods(Class<?> c)
	{
		List<Method> list = new ArrayList<Method>();
		for (Method m : c.getMethods())
		{
			String name = m.getName();
			if (name.startsWith("get") && name.length() > 3 && m.getParameterCount() == 0
				&& m.getDeclaringClass() != Object.class)
			{
				list.add(m);
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	/**
	 * @return the property name of a getter name, e.g. "getUserId" gives "userId"
	 */
	public static String methodNameToPropertyName(String methodName)
	{
		if (methodName.startsWith("get"))
		{
			return Introspector.decapitalize(methodName.substring(3));
		}
		return methodName;
	}
}
