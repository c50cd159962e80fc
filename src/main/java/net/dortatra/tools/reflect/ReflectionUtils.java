/*
 * Reflective helpers that read superclass type arguments, derive getter names, read and write
 * fields, call hidden methods and copy field values between objects. Every lookup goes through
 * getDeclaredField or getDeclaredMethod, so only members declared by the runtime class itself are
 * found, never inherited ones. Accessors switch accessibility on for the call and then restore the
 * previous flag. Failures are handled in two ways: the getter, invoke and field value helpers log
 * and return null or false, while getDeclaredField, copyProperty and copyProperties let exceptions
 * propagate.
 */
package net.dortatra.tools.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import net.dortatra.tools.string.StringUtils;

public class ReflectionUtils {
	private static final Logger log = Logger.getLogger(ReflectionUtils.class
			.getName());

	/**
	 * Uses the first type argument of the direct superclass.
	 */
	public static Class getSuperClassGenricType(Class clz) {
		return getSuperClassGenricType(clz, 0);
	}

	/**
	 * 通过反射, 获得定义Class时声明的父类的泛型参数的类型. 如public UserDao extends
	 * HibernateDao<User>; *
	 * 
	 * @param clz
	 *            The class to introspect
	 * @param index
	 *            The index of the generic declaration
	 * @return the generic declaration at index, or Object.class if cannot be
	 *         determined
	 */
	public static Class getSuperClassGenricType(Class clz, int index) {
		if (clz == null)
			throw new IllegalArgumentException();

		// Only the direct superclass is examined, so type arguments declared further up the
		// hierarchy are not seen.
		Type type = clz.getGenericSuperclass();

		// A raw superclass, or a plain Object superclass, is not a ParameterizedType, so the
		// method falls back to Object.class.
		if (!(type instanceof ParameterizedType)) {
			log.warning(clz + "不是可参数化类型!");
			return Object.class;
		}
		Type[] params = ((ParameterizedType) type).getActualTypeArguments();
		if (index >= params.length || index < 0) {
			return Object.class;
		}
		// The argument must be a plain class; a type variable or a parameterized argument such as
		// List<String> makes this cast throw ClassCastException.
		return (Class) params[index];
	}

	/**
	 * 取得当前类声明的所有属性
	 */
	public static Field[] getDeclaredFields(Class clz) {
		if (clz == null) {
			throw new IllegalArgumentException();
		}

		// Includes private fields of clz but none inherited from its superclasses.
		return clz.getDeclaredFields();
	}

	/**
	 * 
	 * @param clz
	 *            类
	 * @param fieldName
	 *            字段名
	 */
	public static Field getDeclaredField(Class clz, String fieldName)
			throws Exception {
		if (clz == null || StringUtils.isBlank(fieldName))
			throw new IllegalArgumentException();

		return clz.getDeclaredField(fieldName);
	}

	public static String getGetterName(Class clz, String fieldName) {
		if (clz == null || StringUtils.isBlank(fieldName))
			throw new IllegalArgumentException();

		try {
			Field f = clz.getDeclaredField(fieldName);
			// Lower-casing the simple name matches both primitive boolean and Boolean; for
			// example, a boolean field "active" gives "isActive", "isReady" is kept as it is, and
			// a String field "name" gives "getName".
			if (f.getType().getSimpleName().toLowerCase().equals("boolean")) {
				if (fieldName.matches("is[A-Z].*")) {
					return fieldName;
				} else {
					return new StringBuilder("is").append(StringUtils.capitalize(fieldName))
							.toString();
				}
			} else {
				return new StringBuilder("get").append(StringUtils.capitalize(fieldName))
						.toString();
			}
		} catch (SecurityException e) {
			log.severe(e.toString());
		} catch (NoSuchFieldException e) {
			log.severe("没有匹配的字段！");
		}

		// A null result means the field was missing or access was denied; the cause is only
		// logged.
		return null;
	}

	public static Method getGetterMethod(Class type, String fieldName) {
		if (type == null || StringUtils.isBlank(fieldName))
			throw new IllegalArgumentException();

		String getter = getGetterName(type, fieldName);
		try {
			if (StringUtils.isNotBlank(getter)) {
				// Looks only for a no-argument method declared on type itself, so an inherited
				// getter yields null.
				return type.getDeclaredMethod(getter);
			}
		} catch (SecurityException e) {
			log.severe(e.toString());
		} catch (NoSuchMethodException e) {
			log.severe("没有匹配的方法！");
		}
		return null;
	}

	/**
	 * 读取obj中名为fieldName的属性的值
	 * 
	 * @param obj
	 *            对象
	 * @param fieldName
	 *            字段名
	 * @return 属性值, 出错时为null
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		if (obj == null || StringUtils.isBlank(fieldName))
			throw new IllegalArgumentException();

		try {
			// A field declared in a superclass of obj is not found, so the method logs and returns
			// null, which callers cannot tell apart from a field whose value is null.
			Field f = getDeclaredField(obj.getClass(), fieldName);
			boolean isAcc = f.isAccessible();
			f.setAccessible(true);
			Object res = f.get(obj);
			f.setAccessible(isAcc);
			return res;
		} catch (Exception e) {
			log.severe(e.toString());
		}
		return null;
	}

	/**
	 * Returns false after logging on any failure, and true once the value has been set.
	 */
	public static boolean setFieldValue(Object obj, String fieldName,
			Object value) {
		if (obj == null || StringUtils.isBlank(fieldName))
			throw new IllegalArgumentException();

		try {
			Field f = getDeclaredField(obj.getClass(), fieldName);
			boolean isAcc = f.isAccessible();
			f.setAccessible(true);
			f.set(obj, value);
			f.setAccessible(isAcc);
		} catch (Exception e) {
			log.severe(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 调用私有方法
	 * 
	 * @param obj
	 *            对象
	 * @param methodName
	 *            方法名
	 * @param params
	 *            参数
	 * @return 返回值
	 */
	public static Object invokePrivateMethod(Object obj, String methodName,
			Object[] params) {
		try {
			// This exception is thrown inside the try block, so it is caught and logged and the
			// method returns null instead of propagating it.
			if (obj == null || StringUtils.isBlank(methodName))
				throw new IllegalArgumentException();

			// Parameter types are taken from the arguments' runtime classes, so every argument
			// must be non-null and each parameter type must match exactly; for example, a method
			// that takes int is not found for an Integer argument, and the call returns null.
			Class[] ps = new Class[params == null ? 0 : params.length];
			for (int i = 0; i < ps.length; i++) {
				ps[i] = params[i].getClass();
			}
			Method method = obj.getClass().getDeclaredMethod(methodName, ps);
			boolean isAcc = method.isAccessible();
			method.setAccessible(true);
			Object result = method.invoke(obj, params);
			method.setAccessible(isAcc);

			return result;
		} catch (Exception e) {
			log.severe(e.toString());
		}
		return null;
	}

	/**
	 * Explicit types let callers reach methods whose parameters are primitives or supertypes, for
	 * example int.class.
	 */
	public static Object invokePrivateMethod(Object obj, String methodName,
			Object[] params, Class[] paramsType) {
		try {
			if (obj == null || StringUtils.isBlank(methodName))
				throw new IllegalArgumentException();

			Method method = obj.getClass().getDeclaredMethod(methodName,
					paramsType);
			boolean isAcc = method.isAccessible();
			method.setAccessible(true);
			Object result = method.invoke(obj, params);
			method.setAccessible(isAcc);

			return result;
		} catch (Exception e) {
			log.severe(e.toString());
		}
		return null;
	}

	public static void copyProperties(Object orig, Object dest)
			throws Exception {
		if (orig == null) {
			throw new IllegalArgumentException("No origin bean specified");
		}
		if (dest == null) {
			throw new IllegalArgumentException("No destination bean specified");
		}

		// Copy the properties
		Field[] fsOrig = getDeclaredFields(orig.getClass());
		// Every key must be a String naming a field declared on dest; values are assigned without
		// any type check.
		if (orig instanceof Map) { // List all names supplied via a Map
			Iterator names = ((Map) orig).keySet().iterator();
			while (names.hasNext()) {
				String name = (String) names.next();

				Object value = ((Map) orig).get(name);
				copyProperty(dest, name, value);
			}
		} else { // List the names with same type
			for (Field orig_f : fsOrig) {
				// Each field of orig must exist by name on dest; otherwise NoSuchFieldException
				// propagates midway, and the fields copied before it stay copied.
				Field dest_f = getDeclaredField(dest.getClass(), orig_f.getName());
				// Only fields of identical type are copied; others, and static final ones such as
				// serialVersionUID, are skipped silently.
				int mod = dest_f.getModifiers();
				// Types must be identical, so int and Integer count as different and such a field
				// is skipped.
				if (orig_f.getType() == dest_f.getType() && !(Modifier.isStatic(mod) && Modifier.isFinal(mod))) {
					String name = orig_f.getName();
					boolean isAcc_orig = orig_f.isAccessible();
					orig_f.setAccessible(true);
					Object value = orig_f.get(orig);
					orig_f.setAccessible(isAcc_orig);
					copyProperty(dest, name, value);
				}
			}
		}
	}

	public static void copyProperty(Object obj, String name, Object value)
			throws Exception {
		if (obj == null || StringUtils.isBlank(name))
			throw new IllegalArgumentException();

		Field dest_f = getDeclaredField(obj.getClass(), name);
		boolean isAcc = dest_f.isAccessible();
		dest_f.setAccessible(true);
		// A value of an incompatible type makes Field.set throw IllegalArgumentException, which
		// propagates to the caller.
		dest_f.set(obj, value);
		dest_f.setAccessible(isAcc);
	}
}
