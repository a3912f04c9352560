/*
 * Describes one update run: the device serial, a success flag, the creation time in seconds,
 * optional vin and vrn, and a flag saying whether it was already transferred. JAXB writes all of
 * these as attributes through the annotated getters. The two JSON methods turn the run into a
 * request body for a given user serial, and they send different sets of keys.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import javax.xml.bind.annotation.XmlAttribute;

import org.json.JSONException;
import org.json.JSONStringer;
import org.json.JSONWriter;

/**
 * Helper class to log Results of upgrade runs.
 *
 */
public class UpdateResult {

	/**
	 * The no-argument constructor, which JAXB uses, leaves these defaults in place until
	 * attributes are set. The other constructor stores the current time in whole seconds, so 5999
	 * ms becomes 5.
	 */
	private long timestamp = 0;
	/**
	 * Starts false for every new run, and only becomes true once something calls setTransferd.
	 */
	private boolean transferd = false;
	private String dtcoSerial = "";
	private boolean updateSuccessfull = false;
	private String vin;
	private String vrn;
	
	public UpdateResult() {
	}

	public UpdateResult(String dtcoSerial, boolean updateSuccessfull) {
		this.timestamp = System.currentTimeMillis() / 1000;
		this.dtcoSerial = dtcoSerial;
		this.updateSuccessfull = updateSuccessfull;
	}

	@XmlAttribute(name="timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@XmlAttribute(name="transferd")
	public boolean isTransferd() {
		return transferd;
	}

	public void setTransferd(boolean transferd) {
		this.transferd = transferd;
	}

	@XmlAttribute(name="dtco_serial")
	public String getDtcoSerial() {
		return dtcoSerial;
	}

	public void setDtcoSerial(String dtcoSerial) {
		this.dtcoSerial = dtcoSerial;
	}

	@XmlAttribute(name="success")
	public boolean isUpdateSuccessfull() {
		return updateSuccessfull;
	}

	public void setUpdateSuccessfull(boolean updateSuccessfull) {
		this.updateSuccessfull = updateSuccessfull;
	}

	@XmlAttribute(name="vin")
	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	@XmlAttribute(name="vrn")
	public String getVrn() {
		return vrn;
	}

	public void setVrn(String vrn) {
		this.vrn = vrn;
	}
	
	/**
	 * success is sent as the text TRUE or FALSE, not as a JSON boolean. The vin and vrn keys
	 * appear only when those values are non-null, and they follow the fixed keys.
	 */
	public String getJsonRequest(String userSerial) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
					.key("function").value("check-dtco-upgrade")
					.key("serial").value(userSerial)
					.key("dtco_serial").value(this.dtcoSerial)
					.key("dtco_type").value("DTCO")
					.key("success").value(Boolean.toString(this.updateSuccessfull).toUpperCase());
		if(this.vin != null) {
			jsonWriter.key("vin").value(this.vin);
		}
		if(this.vrn != null) {
			jsonWriter.key("vrn").value(this.vrn);
		}
		jsonWriter.endObject();
		return jsonWriter.toString();
	}

	/**
	 * Uses another function name and leaves out dtco_type. It never includes vin or vrn, even when
	 * they are set.
	 */
	public String getJsonRequestThirdParty(String userSerial) throws JSONException {
		JSONWriter jsonWriter = new JSONStringer()
				.object()
					.key("function").value("check-dtco-update")
					.key("serial").value(userSerial)
					.key("dtco_serial").value(this.dtcoSerial)
					.key("success").value(Boolean.toString(this.updateSuccessfull).toUpperCase());
		jsonWriter.endObject();
		return jsonWriter.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpdateResult [timestamp=");
		builder.append(timestamp);
		builder.append(", transferd=");
		builder.append(transferd);
		builder.append(", dtcoSerial=");
		builder.append(dtcoSerial);
		builder.append(", updateSuccessfull=");
		builder.append(updateSuccessfull);
		builder.append(", vin=");
		builder.append(vin);
		builder.append(", vrn=");
		builder.append(vrn);
		builder.append("]");
		return builder.toString();
	}
	
	
}
