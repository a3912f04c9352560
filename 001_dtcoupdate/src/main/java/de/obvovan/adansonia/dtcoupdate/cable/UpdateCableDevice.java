package de.obvovan.adansonia.dtcoupdate.cable;

import java.util.Objects;

/**
 * This represents a D2xx device from the FTDI database that is
 * a real update cable (identified by the DtcoUpdateCableHelper).
 *
 */
public class UpdateCableDevice {

	/**
	 * Equality and hashing use both the COM port and the serial. Ignore-list matching uses only
	 * the serial.
	 */
	private Integer comPort;
	private String deviceSerial;

	public UpdateCableDevice(String deviceSerial, Integer comPort) {
		this.comPort = comPort;
		this.deviceSerial = deviceSerial;
	}

	public Integer getComPort() {
		return comPort;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	@Override
	public int hashCode() {
		return Objects.hash(comPort, deviceSerial);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpdateCableDevice other = (UpdateCableDevice) obj;
		return Objects.equals(comPort, other.comPort) && Objects.equals(deviceSerial, other.deviceSerial);
	}
}
