package de.obvovan.tools.marshaller;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Generic JAXB adapter that stores the value held by a JavaFX Property and wraps each read value
 * in a new SimpleObjectProperty.
 */
public class PropertyAdapter<T> extends XmlAdapter<T, Property<T>> {

    @Override
    public T marshal(final Property<T> ip) throws Exception {
        return ip.getValue();
    }

    @Override
    public Property<T> unmarshal(final T i) throws Exception {
        return new SimpleObjectProperty<T>(i);
    }

}
