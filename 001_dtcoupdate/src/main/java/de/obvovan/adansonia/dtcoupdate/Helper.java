package de.obvovan.adansonia.dtcoupdate;

import java.util.concurrent.ThreadFactory;

/**
 * Static utilities only; the private constructor prevents instances.
 */
public class Helper {
	private Helper() {

	}

	/**
	 * Gets the version in a printable String.
	 * 
	 * @return The version String.
	 */
	public static String convertDtcoVersionToString(int version) {
		String s = String.format("%04X", version);
		// Takes the first two hex digits as the major part and the last two as the minor part,
		// each with a leading zero. For example, 0x0102 gives "0102", which becomes "001.002".
		// Values above 0xFFFF give more than four digits, and only the first four are used.
		s = "0" + s.substring(0, 2) + ".0" + s.substring(2, 4);

		return s;
	}

	/**
	 * Converts a byte array to a nice String
	 * 
	 * @param ary The byte array
	 * @return The byte array in a hex format String
	 */
	public static String convertByteArrayToString(byte[] ary) {
		// Joins two hex digits per byte with no separator, so {0x0A, 0xFF} gives "0AFF". An empty
		// array gives "".
		StringBuilder bb = new StringBuilder();

		for (byte b : ary) {
			bb.append(convertByteToString(b));
		}

		return bb.toString();
	}

	public static String convertByteToString(byte b) {
		// A negative byte is formatted as its unsigned value, so -1 gives "FF" rather than a sign.
		return String.format("%02X", b);
	}
	
	/**
	 * Daemon threads do not keep the JVM alive after the non-daemon threads have finished.
	 */
	public static class DaemonThreadFactory implements ThreadFactory {
	    @Override
	    public Thread newThread(Runnable r) {
	        Thread t = new Thread(r);
	        t.setDaemon(true);
	        return t;
	    }
	}
}
