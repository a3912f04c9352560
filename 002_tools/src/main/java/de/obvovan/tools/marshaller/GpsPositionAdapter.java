/*
 * JAXB adapter that stores a GpsPosition as text, writing its toString() form and reading with
 * GpsPosition.fromString, so both must use one format.
 */
package de.obvovan.tools.marshaller;

import de.obvovan.tools.datatypes.GpsPosition;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class GpsPositionAdapter extends XmlAdapter<String, GpsPosition> {

    @Override
    public String marshal(final GpsPosition gpsPosition) throws Exception {
        return gpsPosition.toString();
    }

    @Override
    public GpsPosition unmarshal(final String gpsPosition) throws Exception {
        return GpsPosition.fromString(gpsPosition);
    }

}
