/*
 * JAXB adapter that stores a JavaFX DoubleProperty in XML as its plain double value and reads that
 * value back into a new SimpleDoubleProperty.
 */
package de.obvovan.tools.marshaller;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoublePropertyAdapter extends XmlAdapter<Double, DoubleProperty> {

    @Override
    public Double marshal(DoubleProperty dp) throws Exception {
        return dp.get();
    }

    @Override
    public DoubleProperty unmarshal(final Double d) throws Exception {
        return new SimpleDoubleProperty(d);
    }

}
