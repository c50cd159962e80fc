/*
 * Checks NtpUtils against a real local NTP server. Class setup writes a chrony config into a
 * temporary folder, starts chronyd and waits for its pid file, and teardown stops it by that pid.
 * Times are compared with the local clock in milliseconds, allowing 3 seconds.
 */
package net.dortatra.tools.ntp;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Debian's chronyd on 127.0.0.1:123, serving its own clock. */
public class NtpUtilsTest {
	private static File dir;

	@BeforeClass
	public static void startChrony() throws Exception {
		dir = Files.createTempDirectory("chrony").toFile();
		File conf = new File(dir, "chrony.conf");
		// local stratum 10 serves the machine's own clock with no upstream, and cmdport 0 turns
		// off the control port. The pid and drift files live in the temporary folder.
		Files.write(conf.toPath(), ("local stratum 10\nallow 127.0.0.1\nbindaddress 127.0.0.1\nport 123\ncmdport 0\n"
				+ "pidfile " + dir + "/chronyd.pid\ndriftfile " + dir + "/drift\n").getBytes());
		// -x keeps chronyd from adjusting the system clock. The command returns 0 once the daemon
		// is started, so the pid file is polled next.
		assertEquals(0, new ProcessBuilder("chronyd", "-x", "-f", conf.getPath()).inheritIO().start().waitFor());
		// Polls for up to 5 seconds in 100 ms steps.
		for (int i = 0; !new File(dir, "chronyd.pid").exists(); i++) {
			assertTrue("chronyd did not start", i < 50);
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopChrony() throws Exception {
		long pid = Long.parseLong(new String(Files.readAllBytes(new File(dir, "chronyd.pid").toPath())).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	@Test
	public void synNtpDateTimeReadsServerTime() {
		// The result is in milliseconds since the Unix epoch and must be within 3000 ms of local
		// time.
		assertEquals((double) System.currentTimeMillis(), NtpUtils.synNtpDateTime("127.0.0.1"), 3000);
	}

	@Test
	public void getDateTimeReadsServerTime() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			assertEquals((double) System.currentTimeMillis(), NtpUtils.getDateTime(socket, "127.0.0.1"), 3000);
		}
	}

	@Test
	public void blankHostNullSocketOrNoAnswerGiveMinusOne() throws Exception {
		assertEquals(-1, NtpUtils.synNtpDateTime(""));
		try (DatagramSocket socket = new DatagramSocket()) {
			assertEquals(-1, NtpUtils.getDateTime(socket, null));
			assertEquals(-1, NtpUtils.getDateTime(null, "127.0.0.1"));
			// The short timeout lets the receive from a loopback address with no server give up,
			// which gives -1.
			socket.setSoTimeout(1000);
			assertEquals(-1, NtpUtils.getDateTime(socket, "127.0.0.2"));
		}
	}
}
