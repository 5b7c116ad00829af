package fenlevex.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.util.ClassUtils;

/**
 * Invokes public methods by name, choosing the method whose parameters accept the arguments.
 */
public class ReflectUtil
{
	/**
	 * Invokes the public method of the target that accepts the arguments.
	 *
	 * @param args the arguments, null for none
	 * @throws IllegalAccessException when no public method of that name accepts the arguments
	 */
	public static Object invoke(Object target, String methodName, Object[] args)
		throws IllegalAccessException, InvocationTargetException
	{
		Method m = findMethod(target.getClass(), methodName, args);
		return m.invoke(target, args);
	}

	/**
	 * Invokes the method of the class: a static method directly, otherwise on a new instance
	 * made by the no-arg constructor.
	 *
	 * @param args the arguments, null for none
	 */
	public static Object invoke(String className, String methodName, Object[] args) throws Exception
	{
		Class<?> c = Class.forName(className);
		Method m = findMethod(c, methodName, args);
		if (Modifier.isStatic(m.getModifiers()))
		{
			return m.invoke(null, args);
		}
		return m.invoke(c.getDeclaredConstructor().newInstance(), args);
	}

	/**
	 * @return the public fields of the class
	 */
	public static Field[] getFields(Class<?> c)
	{
		return c.getFields();
	}

	private static Method findMethod(Class<?> c, String methodName, Object[] args) throws IllegalAccessException
	{
		int argCount = args == null ? 0 : args.length;
		for (Method m : c.getMethods())
		{
			if (!m.getName().equals(methodName) || m.getParameterCount() != argCount)
			{
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			boolean match = true;
			for (int i = 0; i < argCount && match; i++)
			{
				match = ClassUtils.isAssignableValue(types[i], args[i]);
			}
			if (match)
			{
				return m;
			}
		}
		throw new IllegalAccessException("<f:ReflectUtil> no public method " + c.getName() + "." + methodName
			+ " for " + argCount + " argument(s)");
	}
}
