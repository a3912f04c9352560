/*
 * Fetches a transport key for one DTCO from a server and pairs it with the next update file
 * counter. downloadTransportKey builds a JSON request from the user serial given at construction
 * and the DTCO serial, posts it through the HttpsHandler, and passes the reply to parseReceive.
 * That reply must hold a Base64 "dtco_key" and an integer "counter". Failures while building or
 * posting surface as TransportKeyException with the cause attached. A reply that is not JSON or
 * lacks either field surfaces as TransportKeyDownloaderException carrying the raw reply.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.tools.datatypes.Tuple;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a new transport key specific for a DTCO
 *
 */
public class TransportKeyDownloader {

    protected Logger logger = LoggerFactory.getLogger(TransportKeyDownloader.class);
    private HttpsHandler handler;
    private String userSerial;

    /**
     * Constructor
     *
     * @param handler
     * @param userSerial
     */
    public TransportKeyDownloader(HttpsHandler handler, String userSerial) throws TransportKeyException {
        // The logger is replaced by whatever LoggerOverwrite returns for it, so log output goes
        // where that override points.
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        this.handler = handler;
        this.userSerial = userSerial;
    }

    /**
     * Download new transport key
     *
     * @param dtcoSerial
     * @return // TransportKey with data + next update file counter
     *
     * @throws TransportKeyException
     */
    public Tuple<TransportKey, Integer> downloadTransportKey(Integer dtcoSerial) throws TransportKeyException {
        String rec;
        try {
            logger.info("Send transport key download request");
            String json = buildJsonThirdParty(userSerial, dtcoSerial);
            // The catch below takes any Exception, so a JSONException from building the request
            // and any failure from the post both become "Failed download".
            rec = handler.post(json);
        } catch (Exception e) {
            throw new TransportKeyException("Failed download", e);
        }
        // Parsing sits outside the try, so a TransportKeyDownloaderException for a bad reply
        // reaches the caller as is instead of being rewrapped as "Failed download".
        Tuple<byte[], Integer> receiveTuple = parseReceive(rec);
        // An empty "dtco_key" decodes to zero bytes, and the TransportKey constructor then throws
        // "Transportkey is empty".
        TransportKey transportKey = new TransportKey(dtcoSerial, receiveTuple.getX());
        return new Tuple<TransportKey, Integer>(transportKey, receiveTuple.getY());
    }

    /**
     * Interpret the server response
     *
     * @param data
     * @return
     * @throws TransportKeyDownloaderException
     */
    private Tuple<byte[], Integer> parseReceive(String data) throws TransportKeyDownloaderException {
        try {
            JSONObject jsonResponse = new JSONObject(data);
            String base64data = jsonResponse.getString("dtco_key");
            Integer counter = jsonResponse.getInt("counter");
            byte[] transportKeyData = Base64.getDecoder().decode(base64data);
            return new Tuple<byte[], Integer>(transportKeyData, counter);
        } catch (JSONException e) {
            // The raw reply is logged only at trace level, but it also becomes the exception
            // message after the "Request failed with: " prefix.
            logger.trace("Request failed with: " + data, e);
            throw new TransportKeyDownloaderException(data);
        }
    }

    /**
     * Build server request
     *
     * @param userSerial
     * @param dtcoSerial
     * @return
     * @throws JSONException
     */
    private String buildJsonThirdParty(String userSerial, Integer dtcoSerial) throws JSONException {
        // With user serial "U1" and DTCO serial 1234 this yields
        // {"function":"check-dtco-update","serial":"U1","dtco_serial":1234}; the update counter
        // request uses the same function name without "dtco_serial".
        JSONWriter jsonWriter = new JSONStringer()
                .object()
                .key("function").value("check-dtco-update")
                .key("serial").value(userSerial)
                .key("dtco_serial").value(dtcoSerial);
        return jsonWriter.endObject().toString();

    }
}
