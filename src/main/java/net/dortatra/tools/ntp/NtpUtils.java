/*
 * Queries an NTP server over UDP and converts the receive timestamp of its reply into
 * milliseconds. getDateTime uses a socket the caller owns and leaves it open, while synNtpDateTime
 * opens its own socket with a timeout and closes it. Both reuse one buffer for the request and the
 * reply, and return -1 on bad input or on any failure.
 */
package net.dortatra.tools.ntp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpUtils {
	private final static String NTP_SERVER = "ntp.iptv.example";
	private final static String NTP_SERVER_BACKUP = "203.0.113.149";
	/**
	 * Standard NTP port, used for every request.
	 */
	private final static int ntp_port = 123;
	public static long getDateTime(DatagramSocket socket,String host) {
		long retVal = -1;
		if (host == null || host.length() == 0)
			return retVal;
		if (socket == null)
			return retVal;
		try {
			InetAddress address = InetAddress.getByName(host);
			byte[] buf = new NtpMessage().toByteArray();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, ntp_port);
			socket.send(packet);
			packet = new DatagramPacket(buf, buf.length);
			// Blocks for as long as the caller's socket timeout allows, since no timeout is set
			// here.
			socket.receive(packet);
			NtpMessage msg = new NtpMessage(packet.getData());
			// Only whole seconds survive the cast, so the result moves in 1000 ms steps; for
			// example, a difference of 5 s becomes 5000 - 1468800000 = -1468795000.
			retVal = ((long) msg.receiveTimestamp - 2207520000L);

			retVal = retVal * 1000L;
			// The next two lines together subtract 1468800000 ms; the 240000 terms cancel.
			retVal = retVal + 240000L - 1468800000L;
			retVal = retVal - 240000L;

		} catch (Exception e) {
			return retVal;
		}

		return retVal;
	}

	public static final long synNtpDateTime(String host) {
		long retVal = -1;
		if (host == null || host.length() == 0) {
			return retVal;
		}
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			// Receive gives up after 5 seconds, and the resulting timeout exception makes the
			// method return -1.
			socket.setSoTimeout(5000);
			byte[] buf = new NtpMessage().toByteArray();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, ntp_port);
			socket.send(packet);
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			// Read right after receive so the local arrival time is as close as possible to the
			// reply.
			double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + NtpMessage.SECONDS_1900_TO_1970;
			NtpMessage msg = new NtpMessage(packet.getData());
			// Process response
			double localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp)
					+ (msg.transmitTimestamp - destinationTimestamp)) / 2;
			retVal = ((long) msg.receiveTimestamp - 2207520000L);
			retVal = retVal * 1000L;
			retVal = retVal + 240000L - 1468800000L;
			retVal = retVal - 240000L;
		} catch (Exception e) {
			e.printStackTrace();
			return retVal;
		} finally {
			if (socket != null)
				socket.close();
		}
		return retVal;
	}
}
