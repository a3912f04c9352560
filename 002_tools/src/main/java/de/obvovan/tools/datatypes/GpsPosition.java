package de.obvovan.tools.datatypes;

/**
 * A position given by latitude and longitude in degrees.
 * Its text form is "latitude,longitude", for example "52.52,13.405".
 */
public class GpsPosition {

    private static final String SEPARATOR = ",";

    private final double latitude;
    private final double longitude;

    public GpsPosition(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the text form that {@link #toString()} writes.
     *
     * @param gpsPosition               Text in the form "latitude,longitude"
     * @return                          The position
     * @throws IllegalArgumentException If the text is not of that form
     */
    public static GpsPosition fromString(final String gpsPosition) {
        // Only the comma splits, so "52.52," gives one part and is refused; a non-numeric part
        // throws NumberFormatException, itself an IllegalArgumentException.
        final String[] parts = gpsPosition.split(SEPARATOR);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a GPS position: " + gpsPosition);
        }
        return new GpsPosition(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    @Override
    public String toString() {
        // Written by Double.toString, so 0.0001 comes out as 1.0E-4, which fromString reads back.
        return latitude + SEPARATOR + longitude;
    }

}
