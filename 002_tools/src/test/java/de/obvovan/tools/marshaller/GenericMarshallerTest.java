/*
 * Round-trips a Station through GenericMarshaller to a file, which exercises every adapter at
 * once. It also checks that unmarshalling into the wrong root class fails, and that the adapters
 * and data types reject text they cannot parse.
 */
package de.obvovan.tools.marshaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.obvovan.tools.datatypes.GpsPosition;
import de.obvovan.tools.datatypes.MacAddress;
import de.obvovan.tools.example.ToolsExample.Station;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericMarshallerTest {

    /**
     * The values leave the easy path: a negative latitude, the IPv6 loopback, a locale with a
     * country and a negative channel.
     */
    private static Station station() throws Exception {
        Station station = new Station();
        station.position = new GpsPosition(-33.8688, 151.2093);
        station.mac = new MacAddress("01:23:45:67:89:AB");
        station.address = InetAddress.getByName("::1");
        station.locale = Locale.CANADA_FRENCH;
        station.note = Optional.of("note");
        station.name = new SimpleStringProperty("name");
        station.channel = new SimpleIntegerProperty(-3);
        station.power = new SimpleDoubleProperty(2.5);
        station.owner = new SimpleObjectProperty<>("owner");
        return station;
    }

    @Test
    void marshalsAnObjectWithAllAdaptersToAFileAndBack(@TempDir Path dir) throws Exception {
        Station station = station();
        Path file = dir.resolve("station.xml");

        GenericMarshaller.marshall(file, station);

        // Compared through toString, which prints values rather than object identities.
        assertEquals(station.toString(), GenericMarshaller.unmarshall(file, Station.class).toString());
    }

    @XmlRootElement
    static class Other {
    }

    @Test
    void unmarshallingToAnotherClassIsAJAXBException(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("station.xml");
        GenericMarshaller.marshall(file, station());
        // Station is passed as an extra class, yet asking for Other from a file whose root is a
        // station must still end in JAXBException.
        assertThrows(JAXBException.class, () -> GenericMarshaller.unmarshall(file, Other.class, Station.class));
    }

    @Test
    void adaptersRejectWhatTheyCannotRead() throws Exception {
        // A language without a country gives null, while "de-DE" gives Locale.GERMANY.
        assertNull(new LocaleAdapter().unmarshal("de"));
        assertEquals(Locale.GERMANY, new LocaleAdapter().unmarshal("de-DE"));
        assertThrows(IllegalArgumentException.class, () -> GpsPosition.fromString("52.52"));
        // Non-numeric parts throw NumberFormatException, which is a subclass of
        // IllegalArgumentException; "XY" below fails the same way.
        assertThrows(IllegalArgumentException.class, () -> GpsPosition.fromString("north,east"));
        assertThrows(IllegalArgumentException.class, () -> new MacAddress("01:23:45:67:89"));
        assertThrows(IllegalArgumentException.class, () -> new MacAddress("01:23:45:67:89:XY"));
        // A one-digit part fails the length check even though it is valid hex.
        assertThrows(IllegalArgumentException.class, () -> new MacAddress("1:23:45:67:89:AB"));
    }
}
