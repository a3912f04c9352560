/*
 * JAXB adapter that stores a JavaFX IntegerProperty in XML as its plain int value and reads that
 * value back into a new SimpleIntegerProperty.
 */
package de.obvovan.tools.marshaller;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntegerPropertyAdapter extends XmlAdapter<Integer, IntegerProperty> {

    @Override
    public Integer marshal(final IntegerProperty ip) throws Exception {
        return ip.get();
    }

    @Override
    public IntegerProperty unmarshal(final Integer i) throws Exception {
        return new SimpleIntegerProperty(i);
    }

}
