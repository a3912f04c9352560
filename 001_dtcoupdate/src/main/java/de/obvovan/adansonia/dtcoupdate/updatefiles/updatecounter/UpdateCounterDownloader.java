/*
 * Asks the server for the current update counter. download builds a JSON request holding the
 * function name and the user serial given at construction, posts it through the HttpsHandler, and
 * reads the integer "counter" from the reply. A failure while building or posting becomes an
 * UpdateCounterException wrapping the cause. A reply that is not JSON or has no "counter" becomes
 * an UpdateCounterException whose message is the raw reply.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download the current update counter
 * 
 */
public class UpdateCounterDownloader {
    
    protected Logger logger = LoggerFactory.getLogger(UpdateCounterDownloader.class);
    private HttpsHandler handler;
    private String userSerial;    
            
    /**
     * Constructor
     * 
     * @param handler
     * @param userSerial
     * @throws TransportKeyException 
     */
    public UpdateCounterDownloader(HttpsHandler handler, String userSerial) throws TransportKeyException {
        // The logger is swapped for the one LoggerOverwrite returns.
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        this.handler = handler;
        this.userSerial = userSerial;
    }
    
    /**
     * Download the update counter
     * 
     * @return // Integer with next counter
     * @throws UpdateCounterException 
     */
    public Integer download() throws UpdateCounterException {
        String rec;
        try {
            logger.info("Send update counter request");
            String json = buildJson(userSerial);
            rec = handler.post(json);
        } catch (Exception e) {
                throw new UpdateCounterException("Failed download", e);
        }            
        // This call sits outside the try, so its UpdateCounterException is not rewrapped as
        // "Failed download".
        return parseReceive(rec);
    }
    
    /**
     * Interpret server response
     * 
     * @param data
     * @return
     * @throws UpdateCounterException 
     */
    private Integer parseReceive(String data) throws UpdateCounterException {
        try {
            JSONObject jsonResponse = new JSONObject(data);            
            // Only "counter" is read; any other fields in the reply are ignored.
            return jsonResponse.getInt("counter");
        } catch (JSONException e) {
            logger.trace("Request failed with: " + data, e);
            // The message is the bare reply text, with no "Request failed with: " prefix as in the
            // transport key downloader.
            throw new UpdateCounterException(data);
        }
    }

    /**
     * Construct server request
     * 
     * @param userSerial
     * @return
     * @throws JSONException 
     */
    private String buildJson(String userSerial) throws JSONException {
        // With user serial "U1" this yields {"function":"check-dtco-update","serial":"U1"}.
        JSONWriter jsonWriter = new JSONStringer()
            .object()
                .key("function").value("check-dtco-update")
                .key("serial").value(userSerial);
        return jsonWriter.endObject().toString();
    }
    
}
