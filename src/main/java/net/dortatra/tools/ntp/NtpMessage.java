/*
 * Builds the client request and reads the three timestamps of a reply, all held as double seconds.
 * Only these fields are modelled, so the rest of the 48 bytes stays zero when encoding.
 */
package net.dortatra.tools.ntp;

/**
 * The 48-byte NTP packet of RFC 5905. Timestamps are seconds since 1900-01-01 00:00 UTC, each
 * stored as 32 bits of whole seconds and 32 bits of fraction.
 */
public class NtpMessage {
	static final double SECONDS_1900_TO_1970 = 2208988800.0;

	double originateTimestamp;
	double receiveTimestamp;
	double transmitTimestamp;

	/**
	 * A client request: version 4, mode 3, transmit timestamp now.
	 */
	public NtpMessage() {
		// Converts milliseconds to seconds, then shifts from the Unix epoch to the NTP epoch.
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
	}

	/**
	 * Decodes a server's reply.
	 */
	public NtpMessage(byte[] array) {
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		// Leap bits 0, version 4 in bits 3-5 and mode 3 in bits 0-2: 4<<3|3 = 35.
		p[0] = (byte) (4 << 3 | 3);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	private static double decodeTimestamp(byte[] array, int pointer) {
		double r = 0.0;
		for (int i = 0; i < 8; i++) {
			// Byte i weighs 2^(8*(3-i)). Bytes 0-3 give whole seconds, from 2^24 down to 1, and
			// bytes 4-7 give the fraction, from 2^-8 down to 2^-32.
			r += (array[pointer + i] & 0xff) * Math.pow(2, 8 * (3 - i));
		}
		return r;
	}

	private static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		for (int i = 0; i < 8; i++) {
			double base = Math.pow(2, 8 * (3 - i));
			// Takes one base-256 digit at a time, most significant first, then subtracts it so the
			// remainder feeds the next smaller weight.
			array[pointer + i] = (byte) (int) (timestamp / base);
			timestamp -= (array[pointer + i] & 0xff) * base;
		}
	}
}
