/*
 * Checks DiskUtil, MacUtil and MemoryUtil against what the JVM and the operating system report
 * directly. Disk figures are compared with File.getUsableSpace within tolerances, because free
 * space can change between the two reads, and the df parser is fed fixed text through
 * invokePrivateMethod. The MAC tests cover format checks, range checks and conversion to and from
 * long. One test reads eth0 from sysfs, so it needs a Linux host with that interface.
 */
package net.dortatra.tools.system;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import net.dortatra.tools.reflect.ReflectionUtils;

import org.junit.Test;

public class SystemTest {
	/**
	 * Bytes per mebibyte, kept as a double so the divisions below keep their fractions.
	 */
	private static final double MB = 1024 * 1024;

	@Test
	public void freeDiskSpaceThroughDf() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		// The slack is 64 MB in bytes, 64 in MB and 0.11 in GB, roughly the same allowance at each
		// scale.
		assertEquals(dir.getUsableSpace(), DiskUtil.getFreeDiskSpace_B(dir.getPath()), 64 * MB);
		assertEquals(dir.getUsableSpace() / MB, DiskUtil.getFreeDiskSpace_M(dir.getPath()), 64);
		assertEquals(dir.getUsableSpace() / MB / 1024, DiskUtil.getFreeDiskSpace_G(dir.getPath()), 0.11);
		// -1 marks a path for which no free space can be read.
		assertEquals(-1, DiskUtil.getFreeDiskSpace_B("/no/such/dir"));
		assertTrue(DiskUtil.getDiskInfo().length > 0);
		// A long device name wraps df's line, and the figures stand on a line of their own.
		String wrapped = "Filesystem 1K-blocks Used Available Use% Mounted on\n/dev/mapper/a-long-volume-name\n"
				+ "      100 40 60 40% /mnt/data\n";
		// Available is 60 one-kilobyte blocks, 60 * 1024 = 61440 bytes, so the parser must take
		// the figures from the line after the wrapped device name.
		assertEquals(61440L, ReflectionUtils.invokePrivateMethod(new DiskUtil(), "os_freesize_unix", new Object[] { wrapped }));
	}

	@Test
	public void macChecksAndConversions() {
		assertTrue(MacUtil.isMac("00:1a:2B:3c:4d:5e"));
		assertTrue(MacUtil.isMac("00-1a-2B-3c-4d-5e"));
		assertTrue(MacUtil.isMac("00/1a/2B/3c/4d/5e"));
		assertTrue(MacUtil.isMac("001a2B3c4d5e"));
		assertFalse(MacUtil.isMac("00:1a:2B:3c:4d:5g"));
		assertFalse(MacUtil.isMac("00:1a:2B:3c:4d"));
		// Separators are dropped and case is ignored, and the twelve hex digits become the low 48
		// bits of the long.
		assertEquals(Long.valueOf(0x001a2b3c4d5eL), MacUtil.macToLong("00-1A-2B-3C-4D-5E"));
		assertEquals("00:1a:2b:3c:4d:5e", MacUtil.longToMac(0x001a2b3c4d5eL));
		// 256 is 0x100, and the output is padded to six two-digit groups.
		assertEquals("00:00:00:00:01:00", MacUtil.longToMac(256));
		assertTrue(MacUtil.isMacBetween("00:00:00:00:00:10", "00:00:00:00:00:10", "00:00:00:00:00:20"));
		// With the bounds given in reverse order, the endpoint still counts as inside the range.
		assertTrue(MacUtil.isMacBetween("00:00:00:00:00:20", "00:00:00:00:00:20", "00:00:00:00:00:10"));
		assertFalse(MacUtil.isMacBetween("00:00:00:00:00:21", "00:00:00:00:00:10", "00:00:00:00:00:20"));
		// A blank string and a string with non-hex digits must both raise
		// IllegalArgumentException.
		for (String bad : new String[] { " ", "zz:00:00:00:00:00" }) {
			try {
				MacUtil.macToLong(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void getMacReadsEth0() throws Exception {
		String expected = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address"))).trim();
		assertTrue(expected, expected.equalsIgnoreCase(MacUtil.getMac().toString()));
	}

	@Test
	public void memoryFigures() {
		assertTrue(MemoryUtil.getTotalMemory() > 0 && MemoryUtil.getFreeMemory() > 0 && MemoryUtil.getMaxMemory() > 0);
		// Free memory moves between reads, so used is bracketed by a read before and one after.
		float total = MemoryUtil.getTotalPhysicalMemory(), before = MemoryUtil.getFreePhysicalMemory();
		float used = MemoryUtil.getUsedPhysicalMemory(), after = MemoryUtil.getFreePhysicalMemory();
		assertTrue(total > 0 && before > 0);
		// The extra 0.2 allows for float rounding in the three separately computed figures.
		assertTrue(used >= total - Math.max(before, after) - 0.2 && used <= total - Math.min(before, after) + 0.2);
		Locale locale = Locale.getDefault();
		// A German default locale uses a decimal comma, and getTotalMemory must still give a
		// positive figure under it; the previous locale is restored so that later tests are
		// unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(MemoryUtil.getTotalMemory() > 0);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
