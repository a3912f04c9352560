/*
 * Runs each part of the tools library once from the command line and prints what comes out. Keys
 * from a keystore feed SimpleFileEncryption, which writes a list encrypted with the private key
 * and reads it back with the public key. A Station holding one field per marshaller adapter goes
 * to XML text and back. An FXML view is loaded on the JavaFX thread and its label is read back
 * through a CompletableFuture, then a file is downloaded from an SMB share into the work folder;
 * the steps run in this order, and any failure ends main with its exception.
 */
package de.obvovan.tools.example;

import de.obvovan.tools.datatypes.GpsPosition;
import de.obvovan.tools.datatypes.MacAddress;
import de.obvovan.tools.encryption.KeyStoreTools;
import de.obvovan.tools.encryption.SimpleFileEncryption;
import de.obvovan.tools.fxml.BaseFxmlHelper;
import de.obvovan.tools.marshaller.DoublePropertyAdapter;
import de.obvovan.tools.marshaller.GenericMarshaller;
import de.obvovan.tools.marshaller.GpsPositionAdapter;
import de.obvovan.tools.marshaller.InetAddressAdapter;
import de.obvovan.tools.marshaller.IntegerPropertyAdapter;
import de.obvovan.tools.marshaller.LocaleAdapter;
import de.obvovan.tools.marshaller.MacAddressAdapter;
import de.obvovan.tools.marshaller.OptionalAdapter;
import de.obvovan.tools.marshaller.PropertyAdapter;
import de.obvovan.tools.marshaller.StringPropertyAdapter;
import de.obvovan.tools.smb2.AuthenticationData;
import de.obvovan.tools.smb2.FileUtility;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A caller of the tools library: keystore, file encryption, XML marshalling, FXML loading and SMB
 * download, each result printed.
 * <p>
 * Usage: ToolsExample &lt;keystore&gt; &lt;keystore password&gt; &lt;alias&gt; &lt;work folder&gt;
 * &lt;SMB file, e.g. \\127.0.0.1\share\file.txt&gt; &lt;SMB user&gt; &lt;SMB password&gt;
 */
public class ToolsExample {

    /**
     * Arguments by index: 0 keystore, 1 password for both store and key, 2 alias, 3 work folder, 4
     * SMB path, 5 user, 6 password; a missing one ends in ArrayIndexOutOfBoundsException when its
     * step is reached.
     */
    public static void main(String[] args) throws Exception {
        Path keystore = Paths.get(args[0]);
        Path work = Paths.get(args[3]);

        PublicKey publicKey = KeyStoreTools.loadPublicKey(keystore, args[1], args[2]);
        PrivateKey privateKey = KeyStoreTools.loadPrivateKey(keystore, args[1], args[2]);
        System.out.println("Keystore: " + privateKey.getAlgorithm() + " key pair '" + args[2] + "' loaded");

        Path encrypted = work.resolve("encrypted.bin");
        // Encrypts with the private key and decrypts with the public one, so the list only comes
        // back if both keys belong to the same pair; an ArrayList is built because decrypt is
        // asked for ArrayList.class.
        SimpleFileEncryption.encrypt(encrypted, privateKey, new ArrayList<>(Arrays.asList("one", "two", "three")));
        System.out.println("Encryption: " + Files.size(encrypted) + " bytes written, decrypted: "
                + SimpleFileEncryption.decrypt(encrypted, publicKey, ArrayList.class));

        Station station = new Station();
        station.position = new GpsPosition(52.52, 13.405);
        station.mac = new MacAddress("01:23:45:67:89:AB");
        station.address = InetAddress.getByName("127.0.0.1");
        station.locale = Locale.GERMANY;
        station.note = Optional.of("on the roof");
        station.name = new SimpleStringProperty("Station 1");
        station.channel = new SimpleIntegerProperty(7);
        station.power = new SimpleDoubleProperty(0.5);
        station.owner = new SimpleObjectProperty<>("obvovan");
        // The XML text goes straight back into a Station, whose toString shows whether every
        // adapter restored its field.
        String xml = GenericMarshaller.marshallToString(null, station);
        System.out.println("Marshalled:\n" + xml);
        System.out.println("Unmarshalled: " + GenericMarshaller.unmarshallFromString(xml, Station.class));

        CompletableFuture<String> greeting = new CompletableFuture<>();
        // Platform.startup starts the JavaFX toolkit and runs the block on its application thread;
        // it may be called only once per JVM, so this step cannot be repeated within one run.
        Platform.startup(() -> {
            try {
                FXMLLoader loader = new BaseFxmlHelper().getLoader(GreetingController.class);
                loader.load();
                // The future hands the controller's label text, or the failure, back to the main
                // thread.
                greeting.complete(loader.<GreetingController>getController().getGreeting());
            } catch (Exception e) {
                greeting.completeExceptionally(e);
            }
        });
        // get blocks until the JavaFX thread has completed the future; a loading failure comes out
        // here wrapped in an ExecutionException.
        System.out.println("FXML view loaded, its label says: " + greeting.get());
        // Stops the toolkit so that its threads do not keep the JVM running after main ends.
        Platform.exit();

        Path download = work.resolve("download.txt");
        // The domain is left empty, and the file is written to download.txt in the work folder.
        new FileUtility(new AuthenticationData(args[5], args[6], "")).downloadFile(args[4], download);
        System.out.println("Downloaded " + args[4] + ": " + Files.readString(download).trim());
    }

    /**
     * An object whose fields need the adapters.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Station {
        /**
         * Each field names the adapter that converts its type to and from text for JAXB; FIELD
         * access binds the public fields directly, without getters.
         */
        @XmlJavaTypeAdapter(GpsPositionAdapter.class)
        public GpsPosition position;
        @XmlJavaTypeAdapter(MacAddressAdapter.class)
        public MacAddress mac;
        @XmlJavaTypeAdapter(InetAddressAdapter.class)
        public InetAddress address;
        @XmlJavaTypeAdapter(LocaleAdapter.class)
        public Locale locale;
        @XmlJavaTypeAdapter(OptionalAdapter.class)
        public Optional<String> note;
        @XmlJavaTypeAdapter(StringPropertyAdapter.class)
        public StringProperty name;
        @XmlJavaTypeAdapter(IntegerPropertyAdapter.class)
        public IntegerProperty channel;
        @XmlJavaTypeAdapter(DoublePropertyAdapter.class)
        public DoubleProperty power;
        @XmlJavaTypeAdapter(PropertyAdapter.class)
        public Property<String> owner;

        @Override
        public String toString() {
            // Prints property values and the host address rather than the objects themselves, so
            // two Stations with equal values print the same text, which GenericMarshallerTest
            // compares.
            return "position " + position + ", mac " + mac + ", address " + address.getHostAddress() + ", locale "
                    + locale + ", note " + note + ", name " + name.get() + ", channel " + channel.get() + ", power "
                    + power.get() + ", owner " + owner.getValue();
        }
    }
}
