/*
 * Keeps UpdateResult records as an XML list at a path and uploads the ones not yet transferred.
 * load unmarshals the file; when that fails, it replaces the file at once with a new empty list.
 * save writes the whole list and needs the path set by load or by the path constructor.
 * sendToServer marks a record transferred only when the server replies with the expected word, and
 * that mark stays in memory until the next save.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultUploadException.UpdateResultUploadResult;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name="updateresultlist")
public class UpdateResultList {

	/**
	 * Static, so it is shared by all instances and by load. Every constructor reassigns it to what
	 * LoggerOverwrite returns for its current value.
	 */
	private static Logger logger = LoggerFactory.getLogger(UpdateResultList.class);
	
	private List<UpdateResult> updateRunList = new ArrayList<>();
	
	/**
	 * Not bound to XML. JAXB's no-argument constructor leaves it null, so load sets it afterwards
	 * for save to work.
	 */
	private Path path;
	
	public UpdateResultList() {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
	}
	
	public UpdateResultList(Path path) {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		this.path = path;
	}
		
	@XmlElement(name="updaterun")
	public List<UpdateResult> getSuccessList() {
		return updateRunList;
	}

	public void setSuccessList(List<UpdateResult> successList) {
		this.updateRunList = successList;
	}

	/**
	 * Synchronized like the other mutators and the upload, so adding a run never interleaves with
	 * a save or a send of the same list.
	 */
	public synchronized void addDtcoUpgrade(String dtcoSerialNumber, boolean success) {
		UpdateResult updateRun = new UpdateResult(dtcoSerialNumber, success);
		updateRunList.add(updateRun);
	}
	
	public synchronized void addDtcoUpgrade(String dtcoSerialNumber, boolean success, Optional<String> vin, Optional<String> vrn) {
		UpdateResult updateRun = new UpdateResult(dtcoSerialNumber, success);
		if(vin.isPresent()) {
			updateRun.setVin(vin.get());
		}
		if(vrn.isPresent()) {
			updateRun.setVrn(vrn.get());
		}
		updateRunList.add(updateRun);
	}
	
	/**
	 * A missing or invalid file is not reported to the caller: its content is dropped, and an
	 * empty list is written in its place. Only a failure to write that empty list escapes, as a
	 * RuntimeException.
	 */
	public static UpdateResultList load(Path path) {
		UpdateResultList updateResultList;
		try {
			updateResultList = GenericMarshaller.unmarshall(path, UpdateResultList.class);					
			updateResultList.path = path;
		} catch (JAXBException | IllegalArgumentException e) {
			logger.error("Failed to load UpdateResultList. Will create anew.", e);
			updateResultList = new UpdateResultList(path);
			try {
				updateResultList.save();
			} catch (JAXBException e1) {
				logger.error("Failed to save new UpdateResultList.", e1);
				throw new RuntimeException("Failed to save new UpdateResultList.", e1);
			}
		}
		return updateResultList;
	}
	
	@Deprecated
	public synchronized void save(Path path) throws JAXBException {
		GenericMarshaller.marshall(path, this);
	}

    public synchronized void save() throws JAXBException {
    	Objects.requireNonNull(path, "Path is null. Not set after unmarshall?");
        GenericMarshaller.marshall(path, this);
    }

	/**
	 * Gathers the pending records first and then checks the connection, which fails with
	 * SERVERCONNECTION before anything is posted. After that, every pending record is tried even
	 * when an earlier one fails. Any failure or unexpected reply makes the call end with
	 * INCOMPLETE once the loop has run.
	 */
	public synchronized void sendToServer(HttpsHandler httpsHandler, String userId, Boolean useThirdPartyInterface) throws UpdateResultUploadException {
		List<UpdateResult> sendList = new ArrayList<>();
		for(UpdateResult updateResult : updateRunList) {
			if(!updateResult.isTransferd()) {
				sendList.add(updateResult);
			}
		}
		try {
			if(!httpsHandler.isConnected()) {
				throw new UpdateResultUploadException("Not connected to server.", UpdateResultUploadResult.SERVERCONNECTION);
			}
		} catch (HttpsHandlerException e) {
			throw new UpdateResultUploadException("Failed to check server.", e, UpdateResultUploadResult.SERVERCONNECTION);
		}
		boolean incomplete = false;
		for(UpdateResult sendResult : sendList) {
			try {
				String json;
				if(useThirdPartyInterface) {
					json = sendResult.getJsonRequestThirdParty(userId);
				} else {
					json = sendResult.getJsonRequest(userId);
				}
				String result = httpsHandler.post(json);
				// Only a reply equal to exactly this spelling, ignoring case, counts as accepted.
				// Any other reply leaves the record pending for the next call.
				if("sucess".equalsIgnoreCase(result)) {
					sendResult.setTransferd(true);
				} else {
					logger.info("Upload returned " + result  + " for: " + sendResult.getTimestamp());
					incomplete = true;
				}
			} catch (JSONException | HttpsHandlerException e) {
				incomplete = true;
				logger.info("Failed upload for: " + sendResult.getTimestamp(), e);
			}
		}
		if(incomplete) {
			throw new UpdateResultUploadException("Incomplete upload.", UpdateResultUploadResult.INCOMPLETE);
		}
	}

}
