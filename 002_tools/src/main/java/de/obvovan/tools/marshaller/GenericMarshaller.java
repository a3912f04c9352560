package de.obvovan.tools.marshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Tool to help create and parse xml.
 *
 */
public class GenericMarshaller {

    /**
     * Contexts are cached per single class only; a context with extra classes is built on every
     * call. This is a plain HashMap shared by all callers, so concurrent use needs outside
     * coordination.
     */
    private static Map<Class<?>, JAXBContext> lookupMap = new HashMap<>();

    private GenericMarshaller() {
    }

    /**
     * Marshalls the object into a file.
     *
     * @param filePath  File to which the xml gets written.
     * @param object    Object which will be converted to xml.
     * @throws JAXBException If anything goes wrong the marshalling gets aborted.
     */
    public static void marshall(Path filePath,
                                Object object) throws JAXBException {
        final Marshaller m = getMarshaller(object);
        m.marshal(object,
                  filePath.toFile());
    }

    /**
     * Marshalls the object into a file.
     *
     * @param filePath  File to which the xml gets written.
     * @param object    Object which will be converted to xml.
     * @param classes   The classes of the object which will be converted to xml.
     * @throws JAXBException If anything goes wrong the marshalling gets aborted.
     */
    public static void marshall(Path filePath,
                                Object object,
                                Class<?>... classes) throws JAXBException {
        final Marshaller m = getMarshaller(object, classes);
        m.marshal(object,
                  filePath.toFile());
    }

    /**
     * Marshalls the object into a string.
     * @param fileContent   Not used
     * @param object        Object which will be converted to xml.
     * @throws JAXBException If anything goes wrong the marshalling gets aborted.
     */
    public static String marshallToString(String fileContent,
                                Object object) throws JAXBException {
        final Marshaller m = getMarshaller(object);
        StringWriter stringWriter = new StringWriter();
        m.marshal(object,stringWriter);
        return stringWriter.toString();
    }

    private static Marshaller getMarshaller(final Object object) throws JAXBException {
        return getMarshaller(object,
                             new Class<?>[]{});
    }

    private static Marshaller getMarshaller(final Object object,
                                            final Class<?>...classes) throws JAXBException {
        final JAXBContext jaxbContext;
        if (classes.length == 0) {
            // Keyed by the object's runtime class, so each subclass gets its own cached context.
            jaxbContext = getJAXBContext(object.getClass());
        } else {
            // The root class comes first, then the extras: (A, [B, C]) gives [A, B, C].
            jaxbContext = JAXBContext.newInstance(mergeClasses(object.getClass(),
                                                               classes));
        }

        final Marshaller m = jaxbContext.createMarshaller();
        // Writes indented XML.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                      true);
        m.setProperty(Marshaller.JAXB_SCHEMA_LOCATION,
                      "");
        return m;
    }

    /**
     * Unmarshall a file and cast it to the given class.
     *
     * Via a generic casting this function returns the type which is expected.
     * BE CAREFUL here. If the read object is not of the given type a
     * JAXBException will be thrown.
     *
     * @param filePath                          File that gets read.
     * @return                                  Fully loaded object, never {@code null}.
     * @throws JAXBException    If anything goes wrong during the reading a Exception will be thrown.
     */
    public static <T> T unmarshall(Path filePath,
                                   Class<T> clazz) throws JAXBException {
        final Unmarshaller unmarshaller = getUnmarshaller(clazz);
        final Object o = unmarshaller.unmarshal(filePath.toFile());
        return cast(o,
                    clazz);
    }

    /**
     * Unmarshall a file and cast it to the given class.
     *
     * Via a generic casting this function returns the type which is expected.
     * BE CAREFUL here. If the read object is not of the given type a
     * JAXBException will be thrown.
     *
     * @param filePath                          File that gets read.
     * @return                                  Fully loaded object, never {@code null}.
     * @throws JAXBException    If anything goes wrong during the reading a Exception will be thrown.
     */
    public static <T> T unmarshall(Path filePath,
                                   Class<T> clazz,
                                   Class<?>...classes) throws JAXBException {
        final Unmarshaller unmarshaller = getUnmarshaller(clazz, classes);
        final Object o = unmarshaller.unmarshal(filePath.toFile());
        return cast(o,
                    clazz);
    }

    /**
     * Unmarshall a string and cast it to the given class.
     *
     * Via a generic casting this function returns the type which is expected.
     * BE CAREFUL here. If the read object is not of the given type a
     * JAXBException will be thrown.
     *
     * @param fileContent                       Xml content that gets read.
     * @return                                  Fully loaded object, never {@code null}.
     * @throws JAXBException    If anything goes wrong during the reading a Exception will be thrown.
     */
    public static <T> T unmarshallFromString(String fileContent,
                                   Class<T> clazz) throws JAXBException {
        final Unmarshaller unmarshaller = getUnmarshaller(clazz);
        final StringReader reader = new StringReader(fileContent);
        final Object o = unmarshaller.unmarshal(reader);
        return cast(o,
                    clazz);
    }

    private static <T> Unmarshaller getUnmarshaller(final Class<T> clazz) throws JAXBException {
        return getUnmarshaller(clazz,
                               new Class<?>[]{});
    }

    private static <T> Unmarshaller getUnmarshaller(final Class<T> clazz,
                                                    final Class<?>...classes) throws JAXBException {
        final JAXBContext jaxbContext;
        if (classes.length == 0) {
            // Uses the same cache as marshalling, so both directions share one context per class.
            jaxbContext = getJAXBContext(clazz);
        } else {
            jaxbContext = JAXBContext.newInstance(mergeClasses(clazz,
                                                               classes));
        }

        return jaxbContext.createUnmarshaller();
    }

    private static JAXBContext getJAXBContext(final Class<?> clazz) throws JAXBException {
        if (lookupMap.containsKey(clazz)) {
            return lookupMap.get(clazz);
        }
        // Built only on a cache miss, because creating a context is the costly step the cache
        // avoids.
        final JAXBContext jc = JAXBContext.newInstance(clazz);
        lookupMap.put(clazz,
                      jc);
        return jc;
    }

    private static Class<?>[] mergeClasses(final Class<?> clazz,
                                           final Class<?>...classes) {
        // One slot longer than classes, to hold clazz at index 0.
        final Class<?>[] classesNew = new Class<?>[classes.length + 1];
        classesNew[0] = clazz;
        for (int i = 0 ; i < classes.length ; i++) {
            classesNew[i + 1] = classes[i];
        }
        return classesNew;
    }

    private static <T> T cast(final Object object,
                              final Class<T> clazz) throws JAXBException {
        // A null result fails isInstance, so callers never get null back.
        if(clazz.isInstance(object)) {
            return clazz.cast(object);
        }

        // Reported as a JAXBException, so callers handle only one checked type.
        throw new JAXBException("Object does not represent an instance of type " + clazz.getName());
    }

}
