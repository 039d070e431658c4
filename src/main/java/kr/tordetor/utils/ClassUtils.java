package kr.tordetor.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

public class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * Calls the method named method with args' count of parameters on target, looking through its
	 * class and superclasses, private methods included. What the method throws is rethrown
	 * unchecked.
	 */
	public static Object invoke(Object target, String method, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return call(target, m, args);
				}
			}
		}
		throw new IllegalArgumentException(String.format("%s.%s not exist", target.getClass().getName(), method));
	}

	/** Calls a getter, or any method without parameters, and returns its value. */
	public static Object invoke(Object target, Method method) {
		return call(target, method);
	}

	private static Object call(Object target, Method m, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isPublicMethod(Method method) {
		return Modifier.isPublic(method.getModifiers());
	}

	public static boolean isGetClassMethod(Method method) {
		return method.getName().equals("getClass") && method.getParameterCount() == 0;
	}

	/** The simple class name with each instance field, e.g. User{name=kim, age=3}. */
	public static String toString(Object o) {
		StringJoiner sj = new StringJoiner(", ", o.getClass().getSimpleName() + "{", "}");
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					sj.add(f.getName() + "=" + f.get(o));
				} catch (Exception e) {
					sj.add(f.getName() + "=?");
				}
			}
		}
		return sj.toString();
	}
}
