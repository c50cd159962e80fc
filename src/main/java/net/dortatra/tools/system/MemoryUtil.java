/*
 * Reports memory figures as floats kept to one decimal by formatting them with Utils.formatDouble
 * and parsing the text back. JVM figures come from Runtime and are divided by 1024 once; physical
 * figures come from the com.sun.management bean and are divided by 1024 twice. Used physical
 * memory subtracts two already rounded values.
 */
package net.dortatra.tools.system;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * 程序依赖com.sun.management.OperatingSystemMXBean
 * 
 * 
 */
public class MemoryUtil {

	 /**
	  * The cast runs at class load and throws ClassCastException if the platform bean is not this
	  * extended type.
	  */
	 private static final OperatingSystemMXBean osmxb = (OperatingSystemMXBean)
	 ManagementFactory.getOperatingSystemMXBean();

	/**
	 * 获取Java程序总内存
	 * @return SIZE:KB
	 */
	public static float getTotalMemory() {
		String value = Utils.formatDouble(Runtime.getRuntime().totalMemory()/1024f,
				1);
		return Float.valueOf(value);
	}

	/**
	 * 获取Java空闲内存
	 * @return  SIZE:KB
	 */
	public static float getFreeMemory() {
		String value = Utils.formatDouble(Runtime.getRuntime().freeMemory()/1024f,
				1);
		return Float.valueOf(value);
	}

	/**
	 * 获取Java程序最大内存
	 * 
	 * @return  SIZE:KB
	 */
	public static float getMaxMemory() {
		String value = Utils.formatDouble(Runtime.getRuntime().maxMemory()/1024f,
				1);
		return Float.valueOf(value);
	}
	public static float getTotalPhysicalMemory(){
		String value = Utils.formatDouble(osmxb.getTotalPhysicalMemorySize()/1024.0/1024, 1);
		return Float.valueOf(value);
	}
	public static float getFreePhysicalMemory(){
		String value = Utils.formatDouble(osmxb.getFreePhysicalMemorySize()/1024.0/1024, 1);
		return Float.valueOf(value);
	}
	public static float getUsedPhysicalMemory(){
		String value = Utils.formatDouble(getTotalPhysicalMemory() - getFreePhysicalMemory(), 1);
		return Float.valueOf(value);
	}
}
