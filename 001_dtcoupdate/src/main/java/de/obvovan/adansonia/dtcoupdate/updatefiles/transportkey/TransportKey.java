package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

/**
 * Memory representation of a transport key for a DTCO
 *
 */
public class TransportKey {

	private int serial;
	private byte[] transportKey;
	
	/**
	 * Constructor
	 * 
	 * @param serial
	 * @param transportKey
	 * @throws TransportKeyException if the key data is empty
	 */
	public TransportKey(int serial, byte[] transportKey) throws TransportKeyException {
		this.serial = serial;
                // A null array fails here with NullPointerException before any check, and an empty
                // one is rejected, so every instance holds at least one key byte.
                if (transportKey.length == 0){
                    throw new TransportKeyException("Transportkey is empty");
                }
		// The caller's array is kept as is, so later changes to it show through getTransportKey.
		this.transportKey = transportKey;
	}

	/**
	 * @return the serial
	 */
	public int getSerial() {
		return serial;
	}

	/**
	 * @return the transportKey
	 */
	public byte[] getTransportKey() {
		return transportKey;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TransportKey [serial=");
		builder.append(serial);
		builder.append(", transportKey=");
                // The key bytes are never printed, so logging this object does not expose them.
                builder.append("*snip*");
		builder.append("]");
		return builder.toString();
	}
}
