package de.obvovan.tools.datatypes;

import java.util.StringJoiner;

/**
 * A MAC address of six bytes, written as "01:23:45:67:89:AB".
 */
public class MacAddress {

    private static final String SEPARATOR = ":";

    private final byte[] address = new byte[6];

    /**
     * @param macAddress                Six hex bytes separated by colons
     * @throws IllegalArgumentException If the text is not of that form
     */
    public MacAddress(final String macAddress) {
        final String[] parts = macAddress.split(SEPARATOR);
        if (parts.length != address.length) {
            throw new IllegalArgumentException("Not a MAC address: " + macAddress);
        }
        for (int i = 0; i < address.length; i++) {
            // Exactly two characters per part, so "1" is refused although it would parse.
            if (parts[i].length() != 2) {
                throw new IllegalArgumentException("Not a MAC address: " + macAddress);
            }
            // Parsed as int and narrowed: "AB" gives 171, stored as byte -85.
            address[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner(SEPARATOR);
        for (byte b : address) {
            // A negative byte prints as its unsigned value, -85 as AB, so the text reads back the
            // same.
            joiner.add(String.format("%02X", b));
        }
        return joiner.toString();
    }

}
