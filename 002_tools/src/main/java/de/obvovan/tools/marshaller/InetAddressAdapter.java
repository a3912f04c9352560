/*
 * JAXB adapter that writes an InetAddress as its numeric host address and reads it back with
 * InetAddress.getByName, which parses such a literal without a lookup.
 */
package de.obvovan.tools.marshaller;

import java.net.InetAddress;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class InetAddressAdapter extends XmlAdapter<String, InetAddress> {

    @Override
    public String marshal(final InetAddress inetAddress) throws Exception {
        return inetAddress.getHostAddress();
    }

    @Override
    public InetAddress unmarshal(final String inetAddress) throws Exception {
        return InetAddress.getByName(inetAddress);
    }

}
