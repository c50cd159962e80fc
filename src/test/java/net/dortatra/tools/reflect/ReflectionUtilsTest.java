/*
 * Exercises ReflectionUtils against small nested fixture classes: reading a superclass's type
 * argument, naming and finding getters, private field access, private method calls and property
 * copying. Dao and UserDao supply a parameterized superclass, Bean carries fields, getters and
 * private methods, and Other shares Bean's field names but declares count as a long. Each test
 * builds its own instances, so no state passes between tests.
 */
package net.dortatra.tools.reflect;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReflectionUtilsTest {

	/**
	 * A generic parent whose type argument UserDao fixes to String, which is the value
	 * superClassGenericType expects to read back.
	 */
	static class Dao<T> {
	}

	static class UserDao extends Dao<String> {
	}

	/**
	 * The getters are spread on purpose: active has isActive, the Boolean isOpen has a getter of
	 * the same name, name has getName, and count has none.
	 */
	static class Bean {
		private static final long serialVersionUID = 1L;
		private boolean active;
		private Boolean isOpen;
		private String name;
		private int count;

		public boolean isActive() {
			return active;
		}

		public Boolean isOpen() {
			return isOpen;
		}

		public String getName() {
			return name;
		}

		private String greet(String who, Integer times) {
			return who + times;
		}

		private int twice(int n) {
			return 2 * n;
		}
	}

	/**
	 * count is a long here but an int in Bean, and the copy test expects Other.count to keep 9, so
	 * a same-named field of another type is left alone.
	 */
	static class Other {
		private static final long serialVersionUID = 2L;
		private boolean active;
		private Boolean isOpen;
		private String name;
		private long count;
	}

	@Test
	public void superClassGenericType() {
		assertEquals(String.class, ReflectionUtils.getSuperClassGenricType(UserDao.class));
		// Bean's superclass is Object with no type argument, and the expected fallback is Object.
		assertEquals(Object.class, ReflectionUtils.getSuperClassGenricType(Bean.class));
		// UserDao's parent has one type argument, so index 1 is out of range and also yields
		// Object.
		assertEquals(Object.class, ReflectionUtils.getSuperClassGenricType(UserDao.class, 1));
	}

	@Test
	public void getterNameAndMethod() throws Exception {
		assertEquals("isActive", ReflectionUtils.getGetterName(Bean.class, "active"));
		// For a Boolean field already named isOpen, the expected getter name is the field name
		// itself, with no second prefix.
		assertEquals("isOpen", ReflectionUtils.getGetterName(Bean.class, "isOpen"));
		assertEquals("getName", ReflectionUtils.getGetterName(Bean.class, "name"));
		assertEquals(Bean.class.getDeclaredMethod("isActive"), ReflectionUtils.getGetterMethod(Bean.class, "active"));
		assertEquals(Bean.class.getDeclaredMethod("getName"), ReflectionUtils.getGetterMethod(Bean.class, "name"));
		// count has no getter, so the method lookup gives null, and a field that does not exist
		// gives a null name.
		assertNull(ReflectionUtils.getGetterMethod(Bean.class, "count"));
		assertNull(ReflectionUtils.getGetterName(Bean.class, "missing"));
	}

	@Test
	public void privateFieldReadAndWrite() throws Exception {
		Bean bean = new Bean();
		assertTrue(ReflectionUtils.setFieldValue(bean, "name", "x"));
		assertEquals("x", ReflectionUtils.getFieldValue(bean, "name"));
		// A String cannot go into the int field, so the setter reports false instead of throwing,
		// as it does for an unknown field.
		assertFalse(ReflectionUtils.setFieldValue(bean, "count", "not an int"));
		assertFalse(ReflectionUtils.setFieldValue(bean, "missing", 1));
		// Five counts the static serialVersionUID along with the four instance fields.
		assertEquals(5, ReflectionUtils.getDeclaredFields(Bean.class).length);
		assertEquals(String.class, ReflectionUtils.getDeclaredField(Bean.class, "name").getType());
	}

	@Test
	public void invokePrivateMethodBothForms() {
		Bean bean = new Bean();
		assertEquals("a3", ReflectionUtils.invokePrivateMethod(bean, "greet", new Object[] { "a", 3 }));
		// Given only the argument, the boxed Integer 3 does not reach the int-typed twice and null
		// comes back; naming int.class in the second form finds it and yields 2 * 3 = 6.
		assertNull(ReflectionUtils.invokePrivateMethod(bean, "twice", new Object[] { 3 }));
		assertEquals(6, ReflectionUtils.invokePrivateMethod(bean, "twice", new Object[] { 3 }, new Class[] { int.class }));
	}

	@Test
	public void copyPropertiesFromBeanAndMap() throws Exception {
		Bean bean = new Bean();
		bean.active = true;
		bean.name = "n";
		bean.count = 5;
		Other other = new Other();
		other.count = 9;
		ReflectionUtils.copyProperties(bean, other);
		assertTrue(other.active);
		assertEquals("n", other.name);
		assertEquals(9, other.count);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "m");
		map.put("count", 7);
		// A Map source is read by key, and the Integer 7 lands in the int field count.
		ReflectionUtils.copyProperties(map, bean);
		assertEquals("m", bean.name);
		assertEquals(7, bean.count);
		try {
			// An ArrayList source with a null target must be rejected with
			// IllegalArgumentException.
			ReflectionUtils.copyProperties(new ArrayList<Object>(), null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
