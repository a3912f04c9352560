package de.obvovan.tools.marshaller;

import java.lang.invoke.MethodHandles;
import java.util.Optional;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic JAXB adapter that writes the content of an Optional, or null when it is empty, and wraps
 * each read value in an Optional.
 */
public class OptionalAdapter<T> extends XmlAdapter<T, Optional<T>> {

    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup()
                                                                              .lookupClass());

    @Override
    public T marshal(final Optional<T> o) throws Exception {
        if (o.isPresent()) {
            return o.get();
        }
        return null;
    }

    @Override
    public Optional<T> unmarshal(final Object o) throws Exception {
        Optional<T> optional;
        try {
            // The cast to T is unchecked and does nothing at runtime, so only a null value makes
            // Optional.of throw; that case is logged and becomes an empty Optional.
            optional = Optional.of((T) o);
        } catch (Exception ex) {
            logger.error("Failed to unmarshall Optional. Returning empty Optional.",
                         ex);
            optional = Optional.empty();
        }
        return optional;
    }

}
