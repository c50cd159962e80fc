/*
 * Delegates to the commons-lang methods of the same name. Blank means null, empty or whitespace
 * only, and capitalize upper-cases only the first character.
 */
package net.dortatra.tools.string;

/**
 * The string checks used across the library, handed on to commons-lang.
 */
public class StringUtils {

	public static boolean isBlank(String str) {
		return org.apache.commons.lang.StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return org.apache.commons.lang.StringUtils.isNotBlank(str);
	}

	public static String capitalize(String str) {
		return org.apache.commons.lang.StringUtils.capitalize(str);
	}
}
