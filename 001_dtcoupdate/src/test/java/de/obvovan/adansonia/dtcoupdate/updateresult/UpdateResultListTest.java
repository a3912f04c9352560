/*
 * Tests UpdateResultList: saving to and loading from an XML file, recovery from a missing or
 * broken file, and upload of results as JSON through an HttpsHandler to the server run by
 * UpdateServerStandIn. The CountingHandler subclass records each request body and can answer a
 * chosen body with a refusal without reaching the server, which lets one upload fail while the
 * others pass. The upload tests show that sendToServer marks each accepted result as transferred
 * and skips already transferred results on a later call.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultUploadException.UpdateResultUploadResult;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.stubs.UpdateServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateResultListTest {

    private static UpdateServerStandIn server;

    /**
     * Counts the requests, and answers a request that holds the refused text itself.
     */
    private static class CountingHandler extends HttpsHandler {
        /**
         * Every body passed to post, in call order, refused ones included.
         */
        private final List<String> requests = new ArrayList<>();
        private final String refused;

        CountingHandler(String url, String refused) {
            super(url);
            this.refused = refused;
        }

        @Override
        public String post(String json) throws HttpsHandlerException {
            requests.add(json);
            // A body that holds the refused text gets the answer "refused" and never reaches the
            // server; all other bodies are forwarded.
            return json.contains(refused) ? "refused" : super.post(json);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new UpdateServerStandIn(0, List.of("4711"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void savesAndLoadsResults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("results.xml");
        // Loading a file that does not exist yet gives an empty list tied to that path, which save
        // then writes.
        UpdateResultList list = UpdateResultList.load(file);
        list.addDtcoUpgrade("1001", true);
        list.addDtcoUpgrade("1002", false, Optional.of("WDB123"), Optional.empty());
        list.save();

        List<UpdateResult> read = UpdateResultList.load(file).getSuccessList();

        // The lists are compared through toString; the second result must keep the VIN passed with
        // the four-argument overload.
        assertEquals(list.getSuccessList().toString(), read.toString());
        assertEquals("WDB123", read.get(1).getVin());
    }

    @Test
    void aMissingOrBrokenFileIsReplacedByAnEmptyList(@TempDir Path dir) throws Exception {
        Path broken = Files.writeString(dir.resolve("broken.xml"), "<updateresultlist><updaterun");

        assertTrue(UpdateResultList.load(dir.resolve("missing.xml")).getSuccessList().isEmpty());
        assertTrue(UpdateResultList.load(broken).getSuccessList().isEmpty());
        // The broken file is not left as it was: after loading, it no longer holds the unfinished
        // updaterun element.
        assertFalse(Files.readString(broken).contains("<updaterun"));
    }

    @Test
    void uploadsEachResultOnceOverBothInterfaces() throws Exception {
        // The refused text appears in no body, so every request reaches the server.
        CountingHandler handler = new CountingHandler(server.getUrl(), "nothing refused");
        UpdateResultList list = new UpdateResultList();
        list.addDtcoUpgrade("1001", true, Optional.of("WDB123"), Optional.of("B-X 1"));
        list.addDtcoUpgrade("1002", false);

        // The first call, with false, sends both results as check-dtco-upgrade; the second, with
        // true, sends only 1003, as check-dtco-update, so three requests in all.
        list.sendToServer(handler, "4711", false);
        list.addDtcoUpgrade("1003", true);
        list.sendToServer(handler, "4711", true);

        assertTrue(list.getSuccessList().stream().allMatch(UpdateResult::isTransferd));
        assertEquals(3, handler.requests.size());
        assertTrue(handler.requests.get(0).contains("\"function\":\"check-dtco-upgrade\""));
        // The VRN given as the fourth argument travels in the JSON under vrn.
        assertTrue(handler.requests.get(0).contains("\"vrn\":\"B-X 1\""));
        assertTrue(handler.requests.get(2).contains("\"function\":\"check-dtco-update\""));
        assertTrue(handler.requests.get(2).contains("\"dtco_serial\":\"1003\""));
    }

    @Test
    void uploadFailuresAreReported() throws Exception {
        // Only the body for 1002 is refused.
        CountingHandler handler = new CountingHandler(server.getUrl(), "1002");
        UpdateResultList list = new UpdateResultList();
        list.addDtcoUpgrade("1001", true);
        list.addDtcoUpgrade("1002", true);
        list.addDtcoUpgrade("1003", true);

        UpdateResultUploadException e = assertThrows(UpdateResultUploadException.class, () -> list.sendToServer(handler, "4711", false));

        // A refusal does not stop the run: 1001 and 1003 are still transferred, and the status is
        // INCOMPLETE.
        assertEquals(UpdateResultUploadResult.INCOMPLETE, e.getStatus());
        assertTrue(list.getSuccessList().get(0).isTransferd());
        assertFalse(list.getSuccessList().get(1).isTransferd());
        assertTrue(list.getSuccessList().get(2).isTransferd());

        // This server is stopped before use, so 1002, still not transferred, cannot be sent and
        // the status is SERVERCONNECTION.
        UpdateServerStandIn stopped = new UpdateServerStandIn(0, List.of("4711"));
        stopped.stop();
        e = assertThrows(UpdateResultUploadException.class, () -> list.sendToServer(new HttpsHandler(stopped.getUrl()), "4711", false));
        assertEquals(UpdateResultUploadResult.SERVERCONNECTION, e.getStatus());
    }
}
