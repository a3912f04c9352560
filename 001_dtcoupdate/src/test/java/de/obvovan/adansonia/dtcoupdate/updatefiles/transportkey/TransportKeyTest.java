/*
 * Exercises transport key download, the update counter and local key files against an HTTPS update
 * server run in-process by UpdateServerStandIn. One server and one HttpsHandler are built once and
 * shared by all tests, so where counts matter a test uses its own user serial (4711 or 4712). A
 * download returns a Tuple of the key and a count, and the counter test checks that one key
 * download raises the count that UpdateCounterDownloader reads. The file tests either write a key
 * through TransportKeyLocal or lay out a binary record file by hand, then read keys back by
 * serial.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter.UpdateCounterDownloader;
import de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter.UpdateCounterException;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.stubs.UpdateServerStandIn;
import de.obvovan.tools.datatypes.Tuple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportKeyTest {

    private static UpdateServerStandIn server;
    private static HttpsHandler handler;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed and the tests reach the server only through getUrl; 4711 and 4712 are
        // the user serials it knows, and 9999, used below, is not one of them.
        server = new UpdateServerStandIn(0, List.of("4711", "4712"));
        handler = new HttpsHandler(server.getUrl());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void downloadsTheTransportKeyOfADtco() throws Exception {
        TransportKeyDownloader downloader = new TransportKeyDownloader(handler, "4711");

        // Two downloads for the same DTCO serial must give the same key, while the returned count
        // rises by one, e.g. 5 then 6.
        Tuple<TransportKey, Integer> first = downloader.downloadTransportKey(1001);
        Tuple<TransportKey, Integer> second = downloader.downloadTransportKey(1001);

        assertEquals(1001, first.getX().getSerial());
        assertEquals(16, first.getX().getTransportKey().length);
        assertArrayEquals(first.getX().getTransportKey(), second.getX().getTransportKey());
        assertEquals(first.getY() + 1, second.getY());
    }

    @Test
    void downloadsTheUpdateCounter() throws Exception {
        // No other test downloads keys as user 4712, so its counter starts at 0 and only the
        // download below moves it to 1.
        UpdateCounterDownloader counter = new UpdateCounterDownloader(handler, "4712");
        assertEquals(0, counter.download());

        new TransportKeyDownloader(handler, "4712").downloadTransportKey(2001);

        assertEquals(1, counter.download());
    }

    @Test
    void refusalsEndInExceptions() {
        // An unknown user serial is refused by the server and comes back with the server's status
        // message; a handler built from text that is no URL ends in the more general
        // TransportKeyException instead.
        TransportKeyDownloaderException e = assertThrows(TransportKeyDownloaderException.class,
                () -> new TransportKeyDownloader(handler, "9999").downloadTransportKey(1001));
        assertEquals("Unknown user serial 9999", e.getStatusMessage());
        assertThrows(UpdateCounterException.class, () -> new UpdateCounterDownloader(handler, "9999").download());
        assertThrows(TransportKeyException.class,
                () -> new TransportKeyDownloader(new HttpsHandler("not a url"), "4711").downloadTransportKey(1001));
    }

    @Test
    void storesAndReadsAKeyInAFile(@TempDir Path dir) throws Exception {
        TransportKeyLocal local = new TransportKeyLocal(dir.resolve("transport.key"));
        byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };

        local.writeTransportKeyToFile(key, 123456789);

        assertArrayEquals(key, local.getTransportKeyFromFile(123456789).getTransportKey());
    }

    @Test
    void findsKeysInAFileOfSortedRecords(@TempDir Path dir) throws Exception {
        int[] serials = { 100, 200, 300, 400, 500 };
        // The header is 12 bytes: the first 6 stay zero, then the record count sits at offset 6
        // and the short 10 at offset 10, which equals each record's length of serial (4), key
        // length (2, here 4) and key (4). Five records give 12 + 5 * 10 = 62 bytes, all
        // little-endian.
        ByteBuffer file = ByteBuffer.allocate(12 + serials.length * 10).order(ByteOrder.LITTLE_ENDIAN);
        file.position(6);
        file.putInt(serials.length).putShort((short) 10);
        for (int serial : serials) {
            file.putInt(serial).putShort((short) 4).putInt(serial * 3);
        }
        TransportKeyLocal local = new TransportKeyLocal(Files.write(dir.resolve("keys"), file.array()));

        // Each key is the serial times three in little-endian bytes, e.g. serial 200 sits at
        // offset 22 and its key 600 reads back as 58 02 00 00.
        for (int serial : serials) {
            byte[] expected = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(serial * 3).array();
            assertArrayEquals(expected, local.getTransportKeyFromFile(serial).getTransportKey());
        }
        // Serial 250 lies between two stored serials but has no record, and the second file does
        // not exist; both cases end in TransportKeyException.
        assertThrows(TransportKeyException.class, () -> local.getTransportKeyFromFile(250));
        assertThrows(TransportKeyException.class, () -> new TransportKeyLocal(dir.resolve("none")).getTransportKeyFromFile(100));
    }
}
