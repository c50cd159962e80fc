/*
 * Finds the free space on the disk holding a directory by running the system's listing command and
 * reading the last line of its output. os_freesize chooses the command from os_type: dir through
 * cmd.exe or command.exe on Windows, with '/' turned into '\', and df elsewhere. os_exec runs it
 * and the matching parser takes the number from that last line. -1 stands for failure or an
 * unknown system, and the M and G variants scale the byte count and round it to one decimal
 * through Utils.formatDouble.
 */
package net.dortatra.tools.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dortatra.tools.string.StringUtils;

import org.apache.log4j.Logger;

public final class DiskUtil {
	private static final Logger log = Logger
			.getLogger(DiskUtil.class);
	public static final String CRLF = System.getProperty("line.separator");

	public static final int OS_Unknown = 0;
	public static final int OS_WinNT = 1;
	public static final int OS_Win9x = 2;
	public static final int OS_Linux = 3;
	public static final int OS_Unix = 4;

	/**
	 * Read once when the class loads; os_type uppercases it on every call.
	 */
	private static final String _os = System.getProperty("os.name");

	/**
	 * Returns the filesystem roots, such as each drive letter on Windows; no command is run.
	 */
	public static final File[] getDiskInfo() {
		return File.listRoots();
	}
	/**
	 * Reads all of stdout first and only then stderr, logging each stderr line. A nonzero exit
	 * code is logged at info level and any exception is logged, so the caller gets whatever stdout
	 * was collected.
	 */
	protected static String os_exec(String[] cmds) {
		int ret = 0;
		Process porc = null;
		InputStream perr = null;
		InputStream pin = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader br = null;
		try {
			porc = Runtime.getRuntime().exec(cmds);
			perr = porc.getErrorStream();
			pin = porc.getInputStream();
			br = new BufferedReader(new InputStreamReader(pin));

			while ((line = br.readLine()) != null) {
				sb.append(line).append(CRLF);
			}

			br = new BufferedReader(new InputStreamReader(perr));

			while ((line = br.readLine()) != null) {
				log.error("exec()Error: " + line);
			}

			porc.waitFor();
			ret = porc.exitValue();

			if ((ret != 0) && log.isInfoEnabled()) {
				log.info("porc.exitValue() = " + ret);
			}
		} catch (Exception e) {
			log.error(e.toString());
		} finally{
			if(porc!=null){
				porc.destroy();
			}
		}
		return sb.toString();
	}

	/**
	 * Windows names ending in 95, 98 or Me count as Win9x, and any other Windows name, such as
	 * "Windows 10", as NT.
	 * indexOf must be above 0, so a name that is exactly "Linux" misses LINUX but matches UX at
	 * index 3 and yields OS_Unix. os_freesize handles both the same way.
	 */
	protected static int os_type() {
		String os = _os.toUpperCase();
		if (os.startsWith("WINDOWS")) {
			if (os.endsWith("95") || os.endsWith("98") || os.endsWith("ME")) {
				return OS_Win9x;
			}
			return OS_WinNT;
		}
		if (os.indexOf("LINUX") > 0) {
			return OS_Linux;
		}
		if (os.indexOf("UX") > 0) {
			return OS_Unix;
		}
		return OS_Unknown;
	}

	protected static long os_freesize(String dirName) {
		String[] cmds = null;
		long freeSize = -1;
		int osType = os_type();
		switch (osType) {
		case OS_WinNT:
			dirName = replaceFileSeparator(dirName);
			cmds = new String[] { "cmd.exe", "/c", "dir", dirName };
			freeSize = os_freesize_win(os_exec(cmds));
			break;
		case OS_Win9x:
			dirName = replaceFileSeparator(dirName);
			cmds = new String[] { "command.exe", "/c", "dir", dirName };
			freeSize = os_freesize_win(os_exec(cmds));
			break;
		case OS_Linux:
		case OS_Unix:
			cmds = new String[] { "df", dirName };
			freeSize = os_freesize_unix(os_exec(cmds));
			break;
		case OS_Unknown:
		default:
			log.warn("不支持该操作系统!");
			break;
		}
		return freeSize;
	}

	protected static String replaceFileSeparator(String path) {
		return path.replace("/", "\\");
	}

	/**
	 * Splits on single spaces, trims and drops empty pieces, so "2  Dir(s)   5 bytes" gives the
	 * four items 2, Dir(s), 5 and bytes.
	 */
	private static String[] os_split(String s) {
		String[] ss = s.split(" ");
		List ssl = new ArrayList(16);
		for (int i = 0; i < ss.length; i++) {
			if (ss[i] == null)
				continue;
			ss[i] = ss[i].trim();
			if (ss[i].length() != 0)
				ssl.add(ss[i]);
		}
		ss = new String[ssl.size()];
		ssl.toArray(ss);
		return ss;
	}

	/**
	 * Takes the fourth column of df's last line as 1K blocks. For example, "/dev/sda1 100 40 60
	 * 40% /" gives 60 * 1024 = 61440. A long device name wraps the line, and the last one then
	 * starts with blanks and lacks the device column, so the third column is taken.
	 */
	private static long os_freesize_unix(String s) {
		String lastLine = os_lastline(s);
		if (lastLine == null) {
			return -1;
		}
		int col = lastLine.startsWith(" ") ? 2 : 3;
		lastLine = lastLine.trim();
		String[] items = os_split(lastLine);
		if (items[col] == null)
			return -1;
		return Long.parseLong(items[col]) * 1024;
	}

	private static long os_freesize_win(String s) {
		String lastLine = os_lastline(s);
		if (lastLine == null) {
			log.warn("无法获取剩余空间!");
			return -1;
		}
		// Commas are removed so grouped digits parse as one number. A last line such as "2 Dir(s)
		// 12,345,678 bytes free" becomes 2, Dir(s), 12345678, bytes, free, and items[2] gives
		// 12345678 bytes.
		lastLine = lastLine.trim().replaceAll(",", "");
		String[] items = os_split(lastLine);
		if (items.length < 4) {
			log.warn("DIR result error: " + lastLine);
			return -1;
		}
		if (items[2] == null) {
			log.warn("DIR result error: " + lastLine);
			return -1;
		}

		return Long.parseLong(items[2]);

	}

	/**
	 * Returns null when s has no lines, for example when the command printed nothing.
	 */
	private static String os_lastline(String s) {
		BufferedReader br = new BufferedReader(new StringReader(s));
		String line = null;
		String lastLine = null;
		try {
			while ((line = br.readLine()) != null) {
				lastLine = line;
			}
			return lastLine;
		} catch (Exception e) {
			log.error("parseFreeSpace4Win() " + e);
		}
		return lastLine;
	}

	public static long getFreeDiskSpace_B(String diskName) {
		return os_freesize(diskName);
	}

	public static float getFreeDiskSpace_M(String diskName) {
		// Bytes are divided by 1024 twice and kept to one decimal, so 61440 bytes gives 0.05859
		// and then 0.1.
		String value = Utils.formatDouble(
				getFreeDiskSpace_B(diskName) / 1024f / 1024f, 1);
		return StringUtils.isBlank(value) ? -1 : Float.valueOf(value);
	}

	public static float getFreeDiskSpace_G(String diskName) {
		// Works from the already rounded megabyte figure, so the value is rounded twice.
		String value = Utils
				.formatDouble(getFreeDiskSpace_M(diskName) / 1024f, 1);
		return StringUtils.isBlank(value) ? -1 : Float.valueOf(value);
	}

	public static void main(String[] args) throws IOException {
		String diskDir = "C:/WINDOWS/addins";
		System.out.println(getFreeDiskSpace_B(diskDir));
		System.out.println(getFreeDiskSpace_M(diskDir));
		System.out.println(getFreeDiskSpace_G(diskDir));
	}
}
