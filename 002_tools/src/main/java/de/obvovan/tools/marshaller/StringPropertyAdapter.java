package de.obvovan.tools.marshaller;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter that stores a JavaFX StringProperty as its plain string and reads that string back
 * into a new SimpleStringProperty; a null string stays null.
 */
public class StringPropertyAdapter extends XmlAdapter<String, StringProperty> {

    @Override
    public String marshal(final StringProperty ip) throws Exception {
        return ip.get();
    }

    @Override
    public StringProperty unmarshal(final String i) throws Exception {
        return new SimpleStringProperty(i);
    }

}
