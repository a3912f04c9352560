package de.obvovan.tools.marshaller;

import de.obvovan.tools.datatypes.MacAddress;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter that stores a MacAddress as text through its toString() and reads it back with the
 * MacAddress string constructor, so both forms must match.
 */
public class MacAddressAdapter extends XmlAdapter<String, MacAddress> {

    @Override
    public String marshal(final MacAddress macAddress) throws Exception {
        return macAddress.toString();
    }

    @Override
    public MacAddress unmarshal(final String macAddress) throws Exception {
        return new MacAddress(macAddress);
    }

}
