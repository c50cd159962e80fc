/*
 * Reads this machine's hardware addresses from command output and converts them between text and
 * numbers. getMac runs ifconfig eth0 on any system whose os.name does not start with Windows and
 * ipconfig /all otherwise. It returns the matches joined by commas, or an empty buffer if none
 * match or the command fails. isMac, macToLong and isMacBetween reject blank text with
 * IllegalArgumentException, and macToLong and longToMac map an address to and from a 48-bit
 * number.
 */
package net.dortatra.tools.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortatra.tools.string.StringUtils;

import org.apache.log4j.Logger;

public class MacUtil {
	private static final Logger log = Logger.getLogger(MacUtil.class);

	private static final String _os = System.getProperty("os.name");

	/**
	 * toHexString sign-extends a negative byte to eight digits, so 0xAB gives ffffffab, and a
	 * small byte has a single digit. The zero padding and the last two characters then yield ab or
	 * 0a.
	 */
	private static String hexByte(byte b) {
		String s = "000000" + Integer.toHexString(b);
		return s.substring(s.length() - 2);
	}

	public static StringBuffer getMac() {
		String os = _os.toUpperCase();
		if (!os.startsWith("WINDOWS")) {
			return getMacOnUnix();
		} else {
			return getMacOnWindows();
		}
	}

	/**
	 * Takes each address that ifconfig prints as six pairs separated by ':' or '-', such as
	 * "ether 02:fc:00:00:00:01" or "HWaddr 00:0C:29:..". Several matches are joined with commas.
	 */
	public static StringBuffer getMacOnUnix() {
		BufferedReader bufferedReader = null;
		Process process = null;
		StringBuffer sbu = new StringBuffer();
		try {
			process = Runtime.getRuntime().exec("ifconfig eth0");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			int i = 0;
			Pattern pattern = Pattern.compile("\\w{2}([:-]\\w{2}){5}");
			while ((line = bufferedReader.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				if(matcher.find()){
					String mac = matcher.group();
					if(i>0){
						sbu.append(",");
					}
					sbu.append(mac);
					i++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			bufferedReader = null;
			process = null;
		}
		return sbu;
	}

	public static StringBuffer getMacOnWindows() {
		BufferedReader bufferedReader = null;
		Process process = null;
		StringBuffer sbu = new StringBuffer();
		try {
			process = Runtime.getRuntime().exec("ipconfig /all");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			int index = -1;
			int i = 0;
			while ((line = bufferedReader.readLine()) != null) {
				boolean isMatch = line.matches(".*\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}.*");
				if (isMatch) {
					// Takes the text after the first colon: "Physical Address. . . :
					// 00-1A-2B-3C-4D-5E" gives 00-1A-2B-3C-4D-5E. A matching line with no colon is
					// skipped.
					index = line.indexOf(":");
					if (index >= 0) {
						String mac = line.substring(index + 1).trim();
						if(i>0){
							sbu.append(",");
						}
						sbu.append(mac);
						i++;
					}
				}
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			bufferedReader = null;
			process = null;
		}
		return sbu;
	}

	public static boolean isMac(String macAddress) {
		validateBlank(macAddress);
		// Each separator is optional and chosen on its own, so 001A2B3C4D5E and 00:1A-2B3C4D5E
		// both match; matches() requires the whole string to fit.
		String regex = "([0-9a-fA-F]{2})(([/:-]?[0-9a-fA-F]{2}){5})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(macAddress);
		return matcher.matches();
	}

	public static Long macToLong(String mac) {
		validateBlank(mac);
		if (isMac(mac)) {
			// Twelve hex digits remain, at most 0xffffffffffff, which fits in a long;
			// 00:00:00:00:01:00 gives 256.
			mac = mac.replaceAll("[/:-]", "");
			return Long.parseLong(mac, 16);
		} else {
			throw new IllegalArgumentException("不是合法的MAC地址!");
		}

	}

	public static String longToMac(long mac) {
		String mac_hex = Long.toHexString(mac);
		// Pads to twelve hex digits, so 256 becomes 000000000100 and then 00:00:00:00:01:00.
		int padLength = 12 - mac_hex.length();
		if (padLength > 0) {
			for (int i = 0; i < padLength; i++) {
				mac_hex = "0" + mac_hex;
			}
		}
		StringBuffer sbu = new StringBuffer();
		int index = 0;
		for (int i = 0; i < (mac_hex.length() / 2); i++) {
			int i1 = index;
			index = index + 2;
			sbu.append(mac_hex.substring(i1, index));
			if (i < (mac_hex.length() / 2) - 1) {
				sbu.append(":");
			}
		}
		return sbu.toString();
	}

	public static boolean isMacBetween(String mac, String from, String to) {
		long _mac = macToLong(mac);
		long start = macToLong(from);
		long end = macToLong(to);
		// Both ends are inclusive and their order does not matter: with from 00:00:00:00:00:10 and
		// to 00:00:00:00:00:01, the address 00:00:00:00:00:05 is inside.
		if (start <= end) {
			if (_mac >= start && _mac <= end) {
				return true;
			}
		} else {
			if (_mac >= end && _mac <= start) {
				return true;
			}
		}
		return false;
	}

	private static void validateBlank(String content) {
		if (StringUtils.isBlank(content)) {
			throw new IllegalArgumentException("参数为空!");
		}
	}

}
